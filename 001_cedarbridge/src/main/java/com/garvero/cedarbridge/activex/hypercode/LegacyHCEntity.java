/*
 * Wraps a COM hypercode entity handle and exposes its name, description and key attribute. It also
 * exposes the entity's attributes, user attributes, inheritance ends and relationship ends. A
 * single item is fetched by passing its name as the index argument of the collection property,
 * then wrapped in LegacyHCAttr or LegacyHCRelEnd. A whole collection is wrapped in
 * LegacyRCollection together with a numeric kind. Each returned wrapper owns its own handle and
 * needs its own Close.
 */
package com.garvero.cedarbridge.activex.hypercode;

import com.garvero.cedarbridge.activex.util.LegacyRCollection;
import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.hypercode.HCAttr;
import com.garvero.cedarbridge.hypercode.HCEntity;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCRelEnd;
import com.garvero.cedarbridge.util.RCollection;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyHCEntity extends HCEntity {
	private DispatchPtr hcEntity = null;
	
	public LegacyHCEntity(DispatchPtr _hcEntity) {
		this.hcEntity = _hcEntity;
	}

	public String getName() throws HCException {
		try {
			if (hcEntity != null)
				return (String)hcEntity.get("Name");
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}
	
	/**
	 * The name goes to the Attrs property as its index argument, so the lookup is done on the COM
	 * side. A COMException from it surfaces as HCException.
	 */
	public HCAttr getAttr(String Name) throws HCException {
		try {
			if (hcEntity != null)
				return new LegacyHCAttr((DispatchPtr)hcEntity.get("Attrs", Name));
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}
    
	/**
	 * Passes 3 as the kind, the same value that getUserAttrs passes.
	 */
	public RCollection getAttrs() throws HCException {
		try {
			return new LegacyRCollection((DispatchPtr)hcEntity.get("Attrs"), 3);
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}

	public String getDescription() throws HCException {
		try {
			if (hcEntity != null)
				return (String)hcEntity.get("Description");
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}

	public String getKeyAttr() throws HCException {
		try {
			if (hcEntity != null)
				return (String)hcEntity.get("KeyAttr");
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}

	/**
	 * Same lookup as getAttr, but against the UserAttrs collection.
	 */
	public HCAttr getUserAttr(String Name) throws HCException {
		try {
			if (hcEntity != null)
				return new LegacyHCAttr((DispatchPtr)hcEntity.get("UserAttrs", Name));
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}

	public RCollection getUserAttrs() throws HCException {
		try {
			return new LegacyRCollection((DispatchPtr)hcEntity.get("UserAttrs"), 3);
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}
	
	/**
	 * This overload fetches one inheritance end by name; the overload without arguments returns
	 * all of them.
	 */
	public HCRelEnd getInheritance(String Name) throws HCException {
		try {
			if (hcEntity != null)
				return new LegacyHCRelEnd((DispatchPtr)hcEntity.get("Inheritance", Name));
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}

	/**
	 * Inheritance and relationship-end collections both pass 4 as the kind.
	 */
	public RCollection getInheritance() throws HCException {
		try {
			return new LegacyRCollection((DispatchPtr)hcEntity.get("Inheritance"), 4);
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}

	public HCRelEnd getRelEnd(String Name) throws HCException {
		try {
			if (hcEntity != null)
				return new LegacyHCRelEnd((DispatchPtr)hcEntity.get("RelEnds", Name));
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}

	public RCollection getRelEnds() throws HCException {
		try {
			return new LegacyRCollection((DispatchPtr)hcEntity.get("RelEnds"), 4);
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}

	/**
	 * Releases the handle and nulls it, so later single-value getters throw HCException.
	 */
	public void Close() {
		if (hcEntity != null)
			hcEntity.close();
		hcEntity = null;
	}

	/**
	 * Cleans up JNI references for proper garbage collection.
	 */
	public void finalize() {
		RMWReleaseMemory.Free(this.hcEntity);
	}
}
