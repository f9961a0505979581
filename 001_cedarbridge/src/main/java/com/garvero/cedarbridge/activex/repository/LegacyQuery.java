/*
 * Wraps a COM query cursor so callers can walk its results: loop while EOF() is false, read
 * getObject() or getRelEnd() for the current row, then call MoveNext(). Each COM failure is
 * rethrown as RepositoryException.
 */
package com.garvero.cedarbridge.activex.repository;

import com.garvero.cedarbridge.activex.repository.erd.LegacyERDRelEnd;
import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDRelEnd;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyQuery extends Query {
	
	DispatchPtr dpQuery = null;
	
	public LegacyQuery(DispatchPtr _dpQuery) {
		dpQuery = _dpQuery;
	}
	
	public int Count() throws RepositoryException {
		try {
			return ((Integer)dpQuery.get("Count")).intValue(); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public IRntObject getObject() throws RepositoryException {
		try {
			// Each call builds a new wrapper around the cursor's current Object property.
			return new LegacyRntObject((DispatchPtr)dpQuery.get("Object"));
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

	public ERDRelEnd getRelEnd() throws RepositoryException {
		try {
			return new LegacyERDRelEnd((DispatchPtr)dpQuery.get("RelEnd"));
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public void Close() {
		// Calling it again does nothing, because the pointer is nulled.
		if (dpQuery !=null) { dpQuery.close(); }
		dpQuery = null;
	}
	
	/**
	 * Close nulls the pointer, so a closed query passes null to RMWReleaseMemory.Free here.
	 */
	public void finalize() {
		RMWReleaseMemory.Free(dpQuery);
	}

}
