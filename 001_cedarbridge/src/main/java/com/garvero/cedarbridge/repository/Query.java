/*
 * Declares a forward cursor over repository objects that exposes the current object and its
 * relation end until EOF, and is released by Close.
 */
package com.garvero.cedarbridge.repository;

import com.garvero.cedarbridge.repository.erd.ERDRelEnd;

public abstract class Query {
	public abstract boolean EOF() throws RepositoryException;
	public abstract int Count() throws RepositoryException;
	public abstract void MoveNext() throws RepositoryException;
	public abstract IRntObject getObject() throws RepositoryException;
	public abstract ERDRelEnd getRelEnd() throws RepositoryException;
	public abstract void Close();
}
