/*
 * Wraps a COM pointer to one end of a hypercode relationship. Each getter first checks that the
 * pointer is set and throws HCException naming the class when it is not. It then reads a named
 * property, or invokes Spouse, and casts the result, wrapping COM errors as HCException.
 * getSpouse, getRelationship and getEntity return new wrappers that take over the pointer they
 * receive.
 */
package com.garvero.cedarbridge.activex.hypercode;

import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.hypercode.HCEntity;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCRelEnd;
import com.garvero.cedarbridge.hypercode.HCRelationship;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

//Class wraps HCRelEnd for Legacy platform
public class LegacyHCRelEnd extends HCRelEnd { 

	/**
	 * Null after Close, so every getter then throws the "is null" HCException instead of calling
	 * COM.
	 */
	private DispatchPtr hcRelEnd = null;

	public LegacyHCRelEnd(DispatchPtr _hcRelEnd) {
		hcRelEnd = _hcRelEnd;
	}

	public String getName() throws HCException {
		try {
			// The null-check HCException is thrown inside the try but passes straight out, since
			// only COMException is caught.
			if (hcRelEnd != null)
				return (String) hcRelEnd.get("Name");
			else
				throw new HCException(getClass().getName()+" is null.");

		} catch (COMException e) {

			throw new HCException(e);
		} 
	}

	public String getKey() throws HCException {
		try {
			if (hcRelEnd != null)
				return (String) hcRelEnd.get("Key");
			else
				throw new HCException(getClass().getName()+" is null.");

		} catch (COMException e) {

			throw new HCException(e);
		} 
	}

	public String getDescription() throws HCException {
		try {
			if (hcRelEnd != null)
				return (String) hcRelEnd.get("Description");
			else
				throw new HCException(getClass().getName()+" is null.");

		} catch (COMException e) {

			throw new HCException(e);
		} 
	}

	public HCRelEnd getSpouse() throws HCException { 
		try {
			// Spouse is fetched with invoke, not get. Each call builds a new wrapper, so two calls
			// yield two distinct objects that each hold their own pointer.
			if (hcRelEnd != null)
				return new LegacyHCRelEnd((DispatchPtr) hcRelEnd.invoke("Spouse"));
			else
				throw new HCException(getClass().getName()+" is null.");

		} catch (COMException e) {

			throw new HCException(e);
		} 
	}

	public HCRelationship getRelationship() throws HCException {
		try {
			if (hcRelEnd != null)
				return new LegacyHCRelationship((DispatchPtr) hcRelEnd.get("Relationship"));
			else
				throw new HCException(getClass().getName()+" is null.");

		} catch (COMException e) {

			throw new HCException(e);
		} 
	}

	public HCEntity getEntity() throws HCException { 

		try {
			if (hcRelEnd != null)
				return new LegacyHCEntity((DispatchPtr) hcRelEnd.get("Entity"));
			else
				throw new HCException(getClass().getName()+" is null.");

		} catch (COMException e) {
			throw new HCException(e);
		} 
	}

	public boolean isOneToSome() throws HCException {
		try {
			if (hcRelEnd != null)
				return  ((Boolean) hcRelEnd.get("IsOneToSome")).booleanValue();
			else
				throw new HCException(getClass().getName()+" is null.");

		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public int getSide() throws HCException {
		try {
			if (hcRelEnd != null)
				return ((Integer) hcRelEnd.get("Side")).intValue();
			else
				throw new HCException(getClass().getName()+" is null.");

		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	/**
	 * Resetting the field to null makes repeated Close calls harmless and switches the getters to
	 * their "is null" error.
	 */
	public void Close() {

		if (hcRelEnd != null)
			hcRelEnd.close();

		hcRelEnd = null;
	}

	public void finalize() {
		RMWReleaseMemory.Free(hcRelEnd);
	}
}
