/*
 * Declares a cursor over records: move first and next until EOF, read and write named fields, seek
 * a key on a chosen index, add and update rows, open a nested recordset and reach the jawin
 * DispatchPtr, with every call except getDispatchPtr able to throw LegacyException.
 */
package com.garvero.cedarbridge.util;

import com.garvero.cedarbridge.LegacyException;

import org.jawin.DispatchPtr;

public abstract class RRecordset {
	abstract public boolean EOF() throws LegacyException;
	abstract public void MoveNext() throws LegacyException;
	abstract public void MoveFirst() throws LegacyException;
	
	abstract public Object Field(String name) throws LegacyException;
	abstract public void setField(String name, Object value) throws LegacyException;
	
	abstract public boolean NoMatch() throws LegacyException;
	
	abstract public void Seek(String comparison, Object key) throws LegacyException;
	
	abstract public void setIndex(String name) throws LegacyException;
	abstract public void AddNew() throws LegacyException;
	abstract public void Update() throws LegacyException;
	
	abstract public RRecordset OpenRecordset(String source) throws LegacyException;
	abstract public DispatchPtr getDispatchPtr();

	abstract public void Close() throws LegacyException;
}
