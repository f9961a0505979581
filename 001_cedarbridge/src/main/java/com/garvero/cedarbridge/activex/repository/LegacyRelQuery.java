/*
 * Wraps a COM query over related objects that can be walked as a cursor with EOF and MoveNext, or
 * read by index through getObject and getObjectID. Each method forwards to the COM member of the
 * same name and rethrows failures as RepositoryException.
 */
package com.garvero.cedarbridge.activex.repository;

import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.RelQuery;
import com.garvero.cedarbridge.repository.RepositoryException;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyRelQuery extends RelQuery {

	private DispatchPtr dpQuery = null;

	public LegacyRelQuery(DispatchPtr _dpRelQuery) {
		dpQuery = _dpRelQuery;
	}

	public int Count() throws RepositoryException {
		try {
			return ((Integer)dpQuery.get("Count")).intValue(); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}

	public IRntObject getObject(int indx) throws RepositoryException {
		try {
			// The int is autoboxed into the dispatch call; getObjectID takes the same index but
			// returns just the id string.
			return new LegacyRntObject((DispatchPtr)dpQuery.invoke("Object",indx));
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}

	public String getObjectID(int indx) throws RepositoryException {
		try {
			return (String)dpQuery.invoke("ObjectID",indx);
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}

	public boolean EOF() throws RepositoryException {
		try {
			return ((Boolean)dpQuery.invoke("EOF")); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}

	public void MoveNext() throws RepositoryException {
		try {
			dpQuery.invoke("MoveNext"); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}

	public void Close() {
		if (dpQuery !=null) { dpQuery.close(); }
		dpQuery = null;
	}

	/**
	 * After Close the field is null, so Free receives null.
	 */
	public void finalize() {
		RMWReleaseMemory.Free(dpQuery);
	}


}
