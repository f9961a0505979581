/*
 * Finds, among an object and the objects it reaches through use relations, the one whose Source
 * names a given file.
 */
package com.garvero.cedarbridge.util;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.erd.ERDModel;
import com.garvero.cedarbridge.repository.erd.ERDRelation;

public class RUtil {
	
	public static IRntObject getSourceRntObject(IRntObject obj, HCObject file, Repository rep) throws LegacyException{
		IRntObject rntObj = null;
		try {
			String name = file.getFilename().toLowerCase();
			// Names are compared in lower case, so Source Main.C matches main.c; the object itself
			// wins before any query runs.
			if (obj.getStringAttr("Source").toLowerCase().equals(name)) return obj;
			ERDModel erd = rep.getERDModel();
			long useRelMask = erd.getRelationFlag("R_USE");
			erd.Close();
			Query qry = obj.PrepareRightRelated();
			while (!qry.EOF()) 
			{
				rntObj = qry.getObject();
				ERDRelation relation = qry.getRelEnd().getRelation();
				// Any shared bit counts: with mask 4, flags 6 give 4 and pass, flags 3 give 0 and
				// are skipped.
				if ((relation.getFlags() & useRelMask) != 0)
				{
					// break leaves rntObj open and non-null, so the caller receives it and must
					// close it.
					if (rntObj.getStringAttr("Source").toLowerCase().equals(name))
						break;
				}
				rntObj.Close();
				rntObj = null;
				qry.MoveNext();
			}
			qry.Close();
			// null when nothing matched, since each rejected row was closed and cleared.
			return rntObj;
		} catch (LegacyException ex) {
			throw ex;
		}
	}
}
