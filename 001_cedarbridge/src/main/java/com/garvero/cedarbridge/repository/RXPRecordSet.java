/*
 * Declares a record set that runs a query string, with an optional prefix, through Execute.
 * Results are walked with EOF and MoveNext, and the fields of the current record are read by name
 * or as a collection.
 */
package com.garvero.cedarbridge.repository;

public abstract class RXPRecordSet {
	public abstract void Clear() throws RepositoryException;
	public abstract boolean EOF() throws RepositoryException;
	public abstract void MoveNext() throws RepositoryException;

	public abstract boolean Execute(String query) throws RepositoryException;
	public abstract boolean Execute(String prefix, String query) throws RepositoryException;

	public abstract RXPRecordFields getFields() throws RepositoryException;
	public abstract RXPRecordField getField(String name) throws RepositoryException;

	public abstract void Close();
}
