/*
 * Wraps a COM field collection so callers can count it and fetch fields by name or by index, each
 * as a new LegacyRXPRecordField. Every accessor checks for a null pointer first, so after Close
 * they throw RepositoryException with a message rather than a NullPointerException.
 */
package com.garvero.cedarbridge.activex.repository;

import com.garvero.cedarbridge.repository.RXPRecordField;
import com.garvero.cedarbridge.repository.RXPRecordFields;
import com.garvero.cedarbridge.repository.RepositoryException;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyRXPRecordFields extends RXPRecordFields {

	private DispatchPtr hcCol;
	
	/** Creates a new instance of LegacyRXPRecordFields */
	public LegacyRXPRecordFields(DispatchPtr _hcCol) {
		hcCol = _hcCol;
	}
	
	/**
	 * Returns the same pointer that Close releases, not a copy.
	 */
	public DispatchPtr getDispatchPtr() {
		return hcCol;
	}
	
	public int Count() throws RepositoryException	{
		try {
			if (hcCol!=null) {
				return ((Integer)hcCol.get("Count")).intValue();
			} else {
				throw new RepositoryException(getClass().getName()+" is null.");
			}
		} catch (COMException e) {
			 throw new RepositoryException(e);
		}
	}
	
	public RXPRecordField Item(String name) throws RepositoryException	{
		try {
			if (hcCol!=null) {
				return new LegacyRXPRecordField((DispatchPtr)hcCol.get("Item", name));
			} else {
				throw new RepositoryException(getClass().getName()+" is null.");
			}
		} catch (COMException e) {
			 throw new RepositoryException(e);
		}
	}

	public RXPRecordField Item(int indx) throws RepositoryException	{
		try {
			if (hcCol!=null) {
				// The index is boxed as an Integer because the dispatch call takes Object
				// arguments; whether it starts at 0 or 1 depends on the COM collection.
				return new LegacyRXPRecordField((DispatchPtr)hcCol.get("Item", new Integer(indx)));
			} else {
				throw new RepositoryException(getClass().getName()+" is null.");
			}
		} catch (COMException e) {
			 throw new RepositoryException(e);
		}
	}
	
	public void Close() {
		if (hcCol !=null) { hcCol.close(); }
		hcCol = null;
	}
	
}
