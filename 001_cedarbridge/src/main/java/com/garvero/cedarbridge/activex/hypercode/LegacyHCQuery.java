/*
 * Wraps a COM hypercode query pointer as a cursor over hypercode objects. Callers position it with
 * MoveFirst or MoveLast, test EOF, read the current item with getObject and advance with MoveNext.
 * Each of these calls is a direct invoke, and COM errors become HCException. getObject builds a
 * fresh LegacyHCObject on every call, and each one holds its own pointer.
 */
package com.garvero.cedarbridge.activex.hypercode;

import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.hypercode.HCQuery;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

/**
 * 
 * Class wraps Hypercode Query functions
 *
 */



public class LegacyHCQuery extends HCQuery {

	DispatchPtr hcquery = null;

	/**
	 * Package-private, so queries are built only by the other wrappers in this package, which hand
	 * over the pointer they obtained.
	 */
	LegacyHCQuery(DispatchPtr _hcquery) {
		this.hcquery = _hcquery;
	}

	public HCObject getObject() throws HCException {
		try {
			return new LegacyHCObject((DispatchPtr) hcquery.invoke("Object"));
		} catch (COMException e) {

			throw new HCException(e);
		} 
	}


	public boolean EOF() throws HCException {
		try {
			return  (Boolean)hcquery.invoke("EOF");
		} catch (COMException e) {
			throw new HCException(e);
		} 
	}


	public void MoveNext() throws HCException {
		try {
			hcquery.invoke("MoveNext");
		} catch (COMException e) {
			throw new HCException(e);
		} 
	}

	public void MoveLast() throws HCException {
		try {
			hcquery.invoke("MoveLast");
		} catch (COMException e) {
			throw new HCException(e);
		} 
	}

	public void MoveFirst() throws HCException {
		try {
			hcquery.invoke("MoveFirst");
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public int getRecordCount() throws HCException {
		try {
			return ((Integer) hcquery.invoke("RecordCount")).intValue();
		} catch (COMException e) {
			throw new HCException(e);
		}
	}

	public void Close() {

		if (hcquery != null)
			hcquery.close();

		hcquery = null;
	}

	public void finalize() {
		RMWReleaseMemory.Free(hcquery);
	}
}
