/*
 * Gives Java access to a COM hypercode database: its model, objects by ID, queries, file list,
 * settings and system database. Each method reads or invokes a member of the wrapped handle and
 * puts the result in a Legacy wrapper that owns the new handle. Once the handle is null, every
 * accessor except getModel returns null, while getModel throws. The handle is null after Close or
 * Free, or when the object was built with null. COMException is always rethrown as HCException.
 */
package com.garvero.cedarbridge.activex.hypercode;

import com.garvero.cedarbridge.activex.util.LegacyRDatabase;
import com.garvero.cedarbridge.activex.util.LegacyRRecordset;
import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.hypercode.HCDatabase;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCFile;
import com.garvero.cedarbridge.hypercode.HCModel;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.hypercode.HCQuery;
import com.garvero.cedarbridge.util.RDatabase;
import com.garvero.cedarbridge.util.RRecordset;

import java.util.HashMap;
import java.util.Map;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyHCDatabase extends HCDatabase {
	private DispatchPtr hcDB = null;
	
	public LegacyHCDatabase(DispatchPtr _hcDB) {
		this.hcDB = _hcDB;
	}

	/**
	 * Unlike the other accessors, a null handle here throws instead of returning null.
	 */
	public HCModel getModel() throws HCException {
		try {
			if (hcDB != null)
				return new LegacyHCModel((DispatchPtr)hcDB.get("Model"));
			else
				throw new HCException("HC Database is null.");
		} catch (COMException e) {
			throw new HCException(e);
		}
	}
	public HCObject getHCObject(String sHCObjectID) throws HCException {
		if (hcDB == null)
			return null;
		try {
			DispatchPtr dpHCObject = (DispatchPtr)hcDB.invoke("Object", sHCObjectID);
			return new LegacyHCObject(dpHCObject);
		} catch (COMException e) {
			throw new HCException(e);
		}
	}
	
	public HCQuery FileEntities(String strField, String strEntityTypes) throws HCException {
		if (hcDB == null)
			return null;
		try {
			return new LegacyHCQuery((DispatchPtr)hcDB.invoke("FileEntities",strField,strEntityTypes));
		} catch (COMException e) {
			throw new HCException(e);
		}
	}
	
	public HCQuery getRoots() throws HCException {
		if (hcDB == null)
			return null;
		try {
			return new LegacyHCQuery((DispatchPtr)hcDB.invoke("Roots"));
		} catch (COMException e) {
			throw new HCException(e);
		}
	}
	
	/**
	 * Items are read by 1-based index, from 1 to Count, and an empty collection gives an empty
	 * map. Each LegacyHCFile keeps its own item handle open for the caller.
	 */
	public Map getFiles() throws HCException
	{
		if (hcDB == null)
			return null;
		HashMap result = new HashMap();
		try {
			DispatchPtr col = (DispatchPtr)hcDB.get("Files");
			try {
			int count = ((Integer)col.invoke("Count")).intValue();
			for (int i = 1; i <= count; i++)
			{
				HCFile hcfile = new LegacyHCFile((DispatchPtr)col.invoke("Item", new Integer(i)));
				// Keys are lowercased names with platform separators, as returned by getFileName. Two
				// files that differ only in case keep the last one.
				result.put(hcfile.getFileName().toLowerCase(), hcfile);
			}
			} finally {
			// Closed whether or not every item was read.
			col.close();
			}
		} catch (COMException e) {
			throw new HCException(e);
		}
		return result;
	}
	
	/**
	 * The sysDatabase handle is needed only to open the table, so it is closed in finally even if
	 * opening fails. The recordset handle passes to LegacyRRecordset.
	 */
	public RRecordset OpenRecordset(String tablename) throws HCException {
		if (hcDB == null)
			return null;
		try {
			DispatchPtr dpSysDatabase = (DispatchPtr)hcDB.get("sysDatabase");
			DispatchPtr table;
			try {
			table = (DispatchPtr)dpSysDatabase.invoke("OpenRecordset", tablename);
			} finally {
			dpSysDatabase.close();
			}
			return new LegacyRRecordset(table);
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	/**
	 * Unlike OpenRecordset, this method does not close the sysDatabase handle; the returned
	 * LegacyRDatabase takes it over.
	 */
	public RDatabase getSysDatabase() throws HCException {
		if (hcDB == null)
			return null;
		try {
			DispatchPtr dpSysDatabase = (DispatchPtr)hcDB.get("sysDatabase");
			return new LegacyRDatabase(dpSysDatabase);
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public void Close() {
		if (hcDB != null)		
			hcDB.close();
		hcDB = null;
	}
	
	/**
	 * Invokes the database's own Free before releasing the handle, whereas Close only releases it.
	 * If Free fails, the handle stays set.
	 */
	public void Free() throws HCException {
		try {
			if (hcDB != null) {
				hcDB.invoke("Free");
				hcDB.close();
				hcDB = null;
			}
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	/**
	 * Offset is boxed to Integer for the COM call, and the returned query handle is wrapped in
	 * LegacyHCQuery.
	 */
	public HCQuery AmbientObjects(String strFileId, int Offset) throws HCException {
		if (hcDB == null)
			return null;
		try {
			return new LegacyHCQuery((DispatchPtr)hcDB.invoke("AmbientObjects",strFileId,new Integer(Offset)));
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	/**
	 * defaultvalue is passed through to the COM side with the name.
	 */
	public String GetSetting(String name, String defaultvalue) throws HCException {
		if (hcDB == null)
			return null;
		try {
			return (String)hcDB.invoke("GetSetting",name,defaultvalue);
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public void finalize() {
		RMWReleaseMemory.Free(this.hcDB);
	}
}
