/*
 * Creates and drives a hypercode workspace COM component bound to a legacy repository workspace
 * and one repository object. The constructor creates the component, hands it the repository
 * workspace's dispatch pointer, initializes it, sets the object ID and keeps the HCDB pointer.
 * Most lookups then go through HCDB and return LegacyHCQuery or LegacyHCObject wrappers around the
 * pointers it yields. Close closes HCDB before de-initializing and releasing the workspace
 * component.
 */
package com.garvero.cedarbridge.activex.hypercode;

import com.garvero.cedarbridge.activex.rmwworkspace.LegacyRMWWorkspace;
import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.hypercode.HCQuery;
import com.garvero.cedarbridge.hypercode.HCWorkspace;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.rmwworkspace.RMWWorkspace;

import java.util.Map;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

/**
 * Class encapsulates Hypercode Workspace object
 *
 */


public class LegacyHCWorkspace extends HCWorkspace {
	
	private DispatchPtr hcws = null;
	private DispatchPtr hcdb = null;
	
	Map mapHCIDToOffsetSize = null;	

	public LegacyHCWorkspace(RMWWorkspace ws, IRntObject object) throws HCException {
		// The cast below needs a LegacyRMWWorkspace for its dispatch pointer, so other workspace
		// types are rejected before any COM object is created.
		if (!(ws instanceof LegacyRMWWorkspace))
			throw new HCException("LegacyHCWorkspace constructor failed - ws is not LegacyRWWorkspace");

		try { 
			hcws = new DispatchPtr("HCWorkspaceOCX.HCWorkspace");		
			LegacyRMWWorkspace lws = (LegacyRMWWorkspace) ws;
			// The repository workspace pointer is passed in and Init is run before ObjectID is
			// assigned and HCDB is read. A RepositoryException from getObjectID is also wrapped as
			// HCException.
			hcws.invoke("PropertyLet", "", "FE", lws.getDispatchPtr());
			hcws.invoke("Init", null, "HCWS");

			String soidObject = object.getObjectID();
			hcws.put("ObjectID", soidObject);
			hcdb = (DispatchPtr) hcws.get("HCDB");

		} catch (RepositoryException e) {
			throw new HCException(e);
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public DispatchPtr getDispatchPtr() {
		return this.hcws;
	}

	public String getModelName() throws HCException {
		try {
			if (hcdb != null)
			{
				// The Model pointer is closed in finally, so it is released even if reading
				// ModelName fails.
				DispatchPtr modelDispatchPtr = (DispatchPtr) hcdb.get("Model");
				try {
					return (String) modelDispatchPtr.get("ModelName");
				} finally {
					modelDispatchPtr.close();
				}
			}
			else
				throw new HCException("HC Database is null.");

		} catch (COMException e) {
			throw new HCException(e);
		} 
	}

	public String getModelAttrType(String attrType) throws HCException {
		try {
			DispatchPtr modelDispatchPtr = (DispatchPtr) hcdb.get("Model");
			try {
				return (String) modelDispatchPtr.invoke("GetAttrType", attrType);
			} finally {
				modelDispatchPtr.close();
			}
		} catch (COMException e) {
			throw new HCException(e);
		} 
	}


	public HCQuery FileEntities(String strField, String strEntityTypes) throws HCException { 

		// Without a database this returns null instead of throwing, as getRoots does; getByteSize
		// returns -1 in the same case.
		if (hcdb == null)
			return null;

		try {
			DispatchPtr hvalue = null;
			hvalue = (DispatchPtr) hcdb.invoke("FileEntities", strField, strEntityTypes);
			return new LegacyHCQuery(hvalue);
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public Integer getByteSize() throws HCException {
		if (hcdb == null)
			return new Integer(-1);

		try {
			// The setting comes back as a string and is parsed with Integer.parseInt, so it must
			// hold a decimal integer.
			String stringValue = ((String) hcdb.invoke("GetSetting", "ByteSize", "9"));
			return new Integer(Integer.parseInt(stringValue));
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public HCQuery getRoots() throws HCException {
		if (hcdb == null)
			return null;

		try {
			DispatchPtr hcqroots = (DispatchPtr) hcdb.invoke("Roots"); 
			return new LegacyHCQuery(hcqroots);
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public HCObject getHCObject(String sHCObjectID) throws HCException {
		if (hcws == null)
			return null;

		try {
			DispatchPtr dpHCObject = (DispatchPtr) hcdb.invoke("Object", sHCObjectID);
			return new LegacyHCObject(dpHCObject);
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public void Close() throws HCException {

		// If DeInit fails, the HCException leaves before hcws is closed and before either field is
		// reset to null.
		if (hcdb != null)
			hcdb.close();

		if (hcws != null) {
			try {
				hcws.invoke("DeInit");
			} catch (COMException e) {

				throw new HCException(e);
			}
			hcws.close();
		}

		hcdb = null;
		hcws = null;
	}

	public DispatchPtr getHCO(String sHCObjectID) throws HCException {

		DispatchPtr dpHCObject = null;

		try {
			// Unlike getHCObject, this returns the raw pointer, which this class neither wraps nor
			// closes.
			dpHCObject = (DispatchPtr) hcdb.invoke("Object", sHCObjectID);

		} catch (COMException e) {

			throw new HCException(e);
		}
		return dpHCObject;
	}

	public void finalize() {
		RMWReleaseMemory.Free(hcdb);     
		RMWReleaseMemory.DeInit(hcws);
	}
}
