/*
 * Declares the contract for an entity of an entity-relationship model, as returned by
 * ERDModel.addEntity and getEntity. Besides a name, a source name, a description and a long flag
 * word, an entity holds its attributes and its relation ends. Each of those can be fetched by name
 * or all together as a raw Map. Every accessor can throw RepositoryException, while Close declares
 * no checked exception.
 */
package com.garvero.cedarbridge.repository.erd;

import com.garvero.cedarbridge.repository.RepositoryException;

public abstract class ERDEntity {
	public abstract String getName() throws RepositoryException;
	public abstract void setName(String name) throws RepositoryException;
	
	public abstract java.util.Map getAttrs() throws RepositoryException;
	public abstract ERDAttr getAttr(String name) throws RepositoryException;
	public abstract void setAttr(ERDAttr attr) throws RepositoryException;
	
	public abstract java.util.Map getRelEnds() throws RepositoryException;
	public abstract ERDRelEnd getRelEnd(String name) throws RepositoryException;
	public abstract void setRelEnd(ERDRelEnd name) throws RepositoryException;
	
	public abstract String getSourceName() throws RepositoryException;
	public abstract void setSourceName(String name) throws RepositoryException;
	
	public abstract long getFlags() throws RepositoryException;
	public abstract void setFlags(long name) throws RepositoryException;
	
	public abstract String getDescription() throws RepositoryException;
	public abstract void setDescription(String name) throws RepositoryException;
	
	public abstract void Close();
}
