/*
 * Wraps a COM pointer to a hypercode relationship and exposes its name, description and ends.
 * Every getter throws HCException when the pointer is null, then reads a property and wraps COM
 * errors as HCException. Ends come back either singly as a LegacyHCRelEnd or all together as a
 * LegacyRCollection, and each holds the pointer it was given.
 */
package com.garvero.cedarbridge.activex.hypercode;

import com.garvero.cedarbridge.activex.util.LegacyRCollection;
import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCRelEnd;
import com.garvero.cedarbridge.hypercode.HCRelationship;
import com.garvero.cedarbridge.util.RCollection;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

//Class wraps Hyper Code Relationship for legacy platform
public class LegacyHCRelationship extends HCRelationship {
	private DispatchPtr hcRel = null;
	public LegacyHCRelationship(DispatchPtr _hcRel) {
		hcRel = _hcRel;
	}

	public String getName() throws HCException {
		try {
			if (hcRel != null)
				return (String) hcRel.get("Name");
			else
				throw new HCException(getClass().getName()+" is null.");

		} catch (COMException e) {
			throw new HCException(e);
		} 
	}

	public String getDescription() throws HCException {
		try {
			if (hcRel != null)
				return (String) hcRel.get("Description");
			else
				throw new HCException(getClass().getName()+" is null.");

		} catch (COMException e) {
			throw new HCException(e);
		} 
	}

	public HCRelEnd getRelEnd(String Name) throws HCException {					
		try {
			// RelEnds is read as an indexed property with the end's name as the index, while
			// getRelEnds reads the same property without an index to get the whole collection.
			if (hcRel != null)
				return new LegacyHCRelEnd((DispatchPtr) hcRel.get("RelEnds", Name));
			else
				throw new HCException(getClass().getName()+" is null.");

		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public RCollection getRelEnds() throws HCException {
		try {
			if (hcRel != null)
				return new LegacyRCollection((DispatchPtr) hcRel.get("RelEnds"), 4);
			else
				throw new HCException(getClass().getName()+" is null.");

		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	

	public void Close() {

		if (hcRel != null)
			hcRel.close();

		hcRel = null;
	}

	public void finalize() {
		RMWReleaseMemory.Free(hcRel);
	}
}
