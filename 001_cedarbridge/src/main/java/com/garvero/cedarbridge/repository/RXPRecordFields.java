/*
 * Declares a collection of record fields, looked up by name or by index, that also exposes its
 * underlying jawin DispatchPtr.
 */
package com.garvero.cedarbridge.repository;

import org.jawin.DispatchPtr;

public abstract class RXPRecordFields {
	public abstract int Count() throws RepositoryException;
	public abstract RXPRecordField Item(String name) throws RepositoryException;
	public abstract RXPRecordField Item(int ind) throws RepositoryException;
	public abstract DispatchPtr getDispatchPtr();
	public abstract void Close();
}
