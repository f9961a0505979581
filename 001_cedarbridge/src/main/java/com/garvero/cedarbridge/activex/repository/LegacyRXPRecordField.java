/*
 * Exposes one field of a record set as read-only accessors over its COM object's Name, FieldType,
 * AsString and Value properties, rethrowing COM failures as RepositoryException.
 */
package com.garvero.cedarbridge.activex.repository;

import com.garvero.cedarbridge.repository.RXPRecordField;
import com.garvero.cedarbridge.repository.RepositoryException;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyRXPRecordField extends RXPRecordField {

	private DispatchPtr dpField;
	
	/** Creates a new instance of RXPRecordField */
	public LegacyRXPRecordField(DispatchPtr _dpField) {
		dpField = _dpField;
	}
	
	public String getName() throws RepositoryException	{
		try {
			return (String)dpField.get("Name");
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public String getFieldType() throws RepositoryException	{
		try {
			return (String)dpField.get("FieldType");
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}

	
	public String getValueAsString() throws RepositoryException	{
		try {
			return (String)dpField.get("AsString");
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}

	public Object getValue() throws RepositoryException	{
		try {
			// Returns whatever the COM bridge converts the variant to, uncast, while
			// getValueAsString reads the separate AsString property.
			return dpField.get("Value");
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}

	public void Close() {
		if (dpField != null) { 
			dpField.close();
		}
		// Nulling the pointer makes a second Close do nothing.
		dpField = null;
	}

	
	
}
