/*
 * Drives a COM record set: Execute loads an XML query and runs it, then callers loop on EOF and
 * MoveNext, reading columns through getFields or getField. Close clears the set before it releases
 * the pointer.
 */
package com.garvero.cedarbridge.activex.repository;

import com.garvero.cedarbridge.repository.RXPRecordField;
import com.garvero.cedarbridge.repository.RXPRecordFields;
import com.garvero.cedarbridge.repository.RXPRecordSet;
import com.garvero.cedarbridge.repository.RepositoryException;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyRXPRecordSet extends RXPRecordSet {

	DispatchPtr dpRS;

	/**
	 * Package-private, so instances are created within this package, as
	 * LegacyRepository.CreateRXPRecordSet does.
	 */
	LegacyRXPRecordSet(DispatchPtr _dpRS) throws RepositoryException {
		dpRS = _dpRS;
	}

	public void Clear() throws RepositoryException {
		try {
			dpRS.invoke("Clear");
		}  catch (COMException e) {
			throw new RepositoryException(e);
		}		
	}
	
	public boolean EOF() throws RepositoryException  {
		try {
			return ((Boolean)dpRS.invoke("EOF")); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public void MoveNext() throws RepositoryException  {
		try {
			dpRS.invoke("MoveNext");  
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}	
	
	public boolean Execute(String query) throws RepositoryException {
		try {
			// The query must be stored in the xml property before Execute is invoked, because
			// Execute takes only the project argument; here that argument is an empty string.
			dpRS.put("xml", query);
			return(Boolean)dpRS.invoke("Execute", ""); 	
		}  catch (COMException e) {
			throw new RepositoryException(e);
		}		
	}
	
	public boolean Execute(String query, String prjID) throws RepositoryException {
		try {
			dpRS.put("xml", query);
			return(Boolean)dpRS.invoke("Execute", prjID); 
		}  catch (COMException e) {
			throw new RepositoryException(e);
		}		
	}
	
	public RXPRecordFields getFields() throws RepositoryException	{
		try {
			return new LegacyRXPRecordFields((DispatchPtr)dpRS.get("Fields"));	
		}  catch (COMException e) {
			throw new RepositoryException(e);
		}
	}


	public RXPRecordField getField(String Name) throws RepositoryException	{
		try {
			// Reads the Fields property with the name as its index, returning one field instead of
			// the whole collection.
			return new LegacyRXPRecordField((DispatchPtr)dpRS.get("Fields", Name));	
		}  catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public void Close() {
		if (dpRS !=null) { 
			try {
				// A failed Clear is ignored, so the pointer is still closed and nulled.
				dpRS.invoke("Clear");
			}
			catch (COMException e) { 
				// If we fail to clear we will destroy the DispatchPtr
			}
			dpRS.close(); 
		}
		dpRS = null;
	}
}
