/*
 * Abstract cursor over related objects: callers check EOF, read a side's object or ID, advance
 * with MoveNext, and finally Close.
 */
package com.garvero.cedarbridge.repository;

//=============================================================
public abstract class RelQuery {
//=============================================================
	public abstract boolean EOF() throws RepositoryException;

	public abstract int Count() throws RepositoryException;

	public abstract void MoveNext() throws RepositoryException;

	public abstract IRntObject getObject(int side) throws RepositoryException;
	
	public abstract String getObjectID(int side) throws RepositoryException;
		
	public abstract void Close();
}
