/*
 * Wraps a COM hypercode model handle and gives its name, attribute types, entities, relationships
 * and inheritance relations. A lookup by name passes the name as the index of the collection
 * property. A full collection is wrapped in LegacyRCollection with a numeric kind. Every getter
 * checks the handle first and throws HCException when it is null, as it is after Close.
 */
package com.garvero.cedarbridge.activex.hypercode;

import com.garvero.cedarbridge.activex.util.LegacyRCollection;
import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.hypercode.HCEntity;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCModel;
import com.garvero.cedarbridge.hypercode.HCRelationship;
import com.garvero.cedarbridge.util.RCollection;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyHCModel extends HCModel {

	private DispatchPtr hcModel = null;
	
	public LegacyHCModel(DispatchPtr _hcModel) {
		this.hcModel = _hcModel;
	}
	
	public String getModelName() throws HCException {
		try {
			if (hcModel != null)
				return(String)hcModel.get("ModelName");
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}
	    
	/**
	 * Calls the model's GetAttrType method instead of reading a property. The name is passed as
	 * is, and the string result is returned unchanged.
	 */
	public String getAttrType(String Name) throws HCException {
		try {
			if (hcModel != null)
				return(String)hcModel.invoke("GetAttrType",Name);
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}
	    
	public HCEntity getEntity(String Name) throws HCException {
		try {
			if (hcModel != null)
				return new LegacyHCEntity((DispatchPtr)hcModel.get("Entities",Name));
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}
	    
	/**
	 * Entities pass 1 as the kind, while relationships and inheritance both pass 2.
	 */
	public RCollection getEntities() throws HCException {
		try {
			if (hcModel != null)
				return new LegacyRCollection((DispatchPtr)hcModel.get("Entities"), 1);
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}

	public HCRelationship getRelationship(String Name) throws HCException {
		try {
			if (hcModel != null)
				return new LegacyHCRelationship((DispatchPtr)hcModel.get("Relationships",Name));
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}

	public RCollection getRelationships() throws HCException {
		try {
			if (hcModel != null)
				return new LegacyRCollection((DispatchPtr)hcModel.get("Relationships"), 2);
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}

	/**
	 * Inheritance entries come back as LegacyHCRelationship, the same wrapper that getRelationship
	 * uses, so callers handle both through HCRelationship.
	 */
	public HCRelationship getInheritance(String Name) throws HCException {
		try {
			if (hcModel != null)
				return new LegacyHCRelationship((DispatchPtr)hcModel.get("Inheritance",Name));
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}

	public RCollection getInheritance() throws HCException {
		try {
			if (hcModel != null)
				return new LegacyRCollection((DispatchPtr)hcModel.get("Inheritance"), 2);
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}
	/**
	 * Releases only the model handle. Entity and relationship wrappers already returned keep their
	 * own handles and need their own Close.
	 */
	public void Close() {
		if (hcModel != null)		
			hcModel.close();
		hcModel = null;
	}

	/**
	 * Cleans up JNI references for proper garbage collection.
	 */
	public void finalize() {
		RMWReleaseMemory.Free(this.hcModel);
	}
}
