/*
 * Declares the contract for one attribute of an ERDEntity, handed out by its getAttr and getAttrs:
 * paired getters and setters for name, type, description and a persistent switch, each able to
 * throw RepositoryException, plus a Close that declares none.
 */
package com.garvero.cedarbridge.repository.erd;

import com.garvero.cedarbridge.repository.RepositoryException;

public abstract class ERDAttr {
	public abstract String getName() throws RepositoryException;
	public abstract void setName(String name) throws RepositoryException;
	
	public abstract String getType() throws RepositoryException;
	public abstract void setType(String name) throws RepositoryException;
	
	public abstract String getDescription() throws RepositoryException;
	public abstract void setDescription(String name) throws RepositoryException;
	
	public abstract boolean getPersistent() throws RepositoryException;
	public abstract void setPersistent(boolean name) throws RepositoryException;
	
	public abstract void Close();
}
