/*
 * Wraps one COM dispatch pointer to a hypercode object and serves it through the HCObject API.
 * Each accessor reads a named property with get or calls a method with invoke on that pointer,
 * casts the result to a Java type, and rethrows COM failures as HCException. Navigation calls such
 * as getChildren, getRelated, getSubTree, getEntity and getRelEnds wrap the newly returned pointer
 * in another wrapper, which then holds it. Helpers that only pass through the object's Entity
 * close their temporary pointers before returning. Close releases the held pointer, and finalize
 * passes whatever remains to RMWReleaseMemory.Free.
 */
package com.garvero.cedarbridge.activex.hypercode;

import java.io.File;

import com.garvero.cedarbridge.activex.util.LegacyRCollection;
import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.hypercode.HCEntity;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.hypercode.HCQuery;
import com.garvero.cedarbridge.util.RCollection;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

/**
 * 
 * Class wraps an HC object.
 *
 */



public class LegacyHCObject extends HCObject {

	/**
	 * The only state, set once by the constructor and reset to null by Close, so no accessor may
	 * be called after Close.
	 */
	private DispatchPtr hcobject = null;

	public LegacyHCObject(DispatchPtr _hcobject) {
		this.hcobject = _hcobject;
	}

	public DispatchPtr getDispatchPtr() {
		return hcobject;
	}

	/**
	 * Attr is invoked as a method with the attribute name as its argument, unlike the fixed
	 * properties below, which are read with get.
	 */
	public String getAttribute(String attributeName) throws HCException {
		try {
			return (String) hcobject.invoke("Attr", attributeName);
		} catch (COMException e) {
			throw new HCException(e);
		} 
	}

	public String getFilename() throws HCException {
		try {
			// Forward slashes become the platform separator, so "dir/sub/a.cbl" is returned as
			// "dir\sub\a.cbl" on Windows.
			return ((String) hcobject.get("Filename")).replace('/', File.separatorChar);
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public String getObjectID() throws HCException {
		try {
			return (String) hcobject.get("Id");
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public String getCaption() throws HCException {
		try {
			return (String) hcobject.get("Caption");
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public String getEntityName() throws HCException {
		DispatchPtr dpEntity = null;
		try {
			// The Entity pointer is needed only to read one property, so it is closed in finally
			// whether or not Name is read; catching Exception also turns a failed cast into
			// HCException.
			dpEntity = (DispatchPtr) hcobject.get("Entity");
			return (String) dpEntity.get("Name");
		} catch (Exception e) {
			throw new HCException(e);
		} finally {
			if (dpEntity != null)
				dpEntity.close();
		}
	}

	public String getEntityIcon() throws HCException {
		DispatchPtr dpEntity = null;
		try {
			dpEntity = (DispatchPtr) hcobject.get("Entity");
			return (String) dpEntity.get("Icon");
		} catch (Exception e) {
			throw new HCException(e);
		} finally {
			if (dpEntity != null)
				dpEntity.close();
		}
	}

	public boolean isInheritedFromEntityName(String entityname) throws HCException {
		DispatchPtr dpEntity = null;
		DispatchPtr dpInheritsHCRelends = null;
		try {
			// Both intermediate pointers are closed in finally, in reverse order of acquisition;
			// only COMException is wrapped here.
			dpEntity = (DispatchPtr) hcobject.get("Entity");
			dpInheritsHCRelends = (DispatchPtr) dpEntity.get("Inheritance");
			return (Boolean) dpInheritsHCRelends.invoke("Exists", entityname);
		} catch(COMException e) {
			throw new HCException(e);
		} finally {
			if (dpInheritsHCRelends != null)
				dpInheritsHCRelends.close();
			if (dpEntity != null)
				dpEntity.close();
		}
	}	

	public HCQuery getChildren() throws HCException {
		try {
			// The returned query holds the Children pointer and releases it through its own Close.
			return new LegacyHCQuery((DispatchPtr) hcobject.get("Children"));
		} catch (COMException e) {
			throw new HCException(e);
		} 
	}
			
	public HCObject getParent() throws HCException {
		try {
			DispatchPtr dp = (DispatchPtr) hcobject.get("Parent");
			if (dp != null && (dp.getPeer() != 0 || dp.getUnknown() != 0))		// an empty pointer means there is no parent
				return new LegacyHCObject(dp);
			return null;
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public int getFromSel() throws HCException {
		try 
		{
			// A null FromSel value is reported as 0 instead of failing; the other position getters
			// unbox the value directly.
			Integer fromSelection = (Integer)hcobject.get("FromSel");
			if (fromSelection != null)
			{
				return fromSelection.intValue();
			}
		}
		catch (COMException e) {
			throw new HCException(e);
		}
		// Reached only when FromSel came back null.
		return 0;								
	}

	public int getToSel() throws HCException {
		try 
		{
			return ((Integer)hcobject.get("ToSel")).intValue();
		}
		catch (COMException e) {
			throw new HCException(e);
		}
	}

	public int getFromLine() throws HCException {
		try 
		{
			return ((Integer) hcobject.get("FromRow")).intValue();

		}
		catch (COMException e) {
			throw new HCException(e);
		}
	}

	public int getToLine() throws HCException {
		try 
		{
			return ((Integer) hcobject.get("ToRow")).intValue();
		}
		catch (COMException e) {
			throw new HCException(e);
		}
	}

public int getFromCol() throws HCException {
		try 
		{
			return ((Integer) hcobject.get("FromCol")).intValue();
		}
		catch (COMException e) {
			throw new HCException(e);
		}
	}

public int getToCol() throws HCException {
	try 
	{
		return ((Integer) hcobject.get("ToCol")).intValue();
	}
	catch (COMException e) {
		throw new HCException(e);
	}
}

	public HCQuery getRelated(String sRelationName) throws HCException {
		try {
				return new LegacyHCQuery((DispatchPtr) hcobject.invoke("Related", sRelationName));

			} catch (COMException e) {
				throw new HCException(e);
			} 
		}

		public HCQuery getSubTree(String sEntityTypes) throws HCException {
			try {
					// SubTree is read as an indexed property, with the entity type list passed as
					// the index.
					return new LegacyHCQuery((DispatchPtr) hcobject.get("SubTree", sEntityTypes));

				} catch (COMException e) {
					throw new HCException(e);
				} 
			}
		

		public HCEntity getEntity() throws HCException {
			try {
					return new LegacyHCEntity((DispatchPtr) hcobject.get("Entity"));

				} catch (COMException e) {
					throw new HCException(e);
				} 
			}
		
		public RCollection getRelEnds() throws HCException {
			
			try {
				return new LegacyRCollection(
						(DispatchPtr) hcobject.get("RelEnds")		, 4);
			} catch (COMException e) {
				throw new HCException(e);
			} 
		}

	/**
	 * Nulling the field makes a second Close do nothing.
	 */
	public void Close() {
		if (hcobject != null)
			hcobject.close();
		hcobject = null;
	}

	/**
	 * Runs at garbage collection and hands the current pointer, which is null if Close already
	 * ran, to RMWReleaseMemory.Free.
	 */
	public void finalize() {
		RMWReleaseMemory.Free(hcobject);
	}
}
