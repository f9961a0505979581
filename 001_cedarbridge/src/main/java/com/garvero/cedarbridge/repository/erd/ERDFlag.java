/*
 * Declares a named long flag value of an entity-relationship model, readable only, plus Close.
 */
package com.garvero.cedarbridge.repository.erd;

import com.garvero.cedarbridge.repository.RepositoryException;

public abstract class ERDFlag {
	public abstract String getName() throws RepositoryException;
	public abstract long getValue() throws RepositoryException;
	public abstract void Close();
}
