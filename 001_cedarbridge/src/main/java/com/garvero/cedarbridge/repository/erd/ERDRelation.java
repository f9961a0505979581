/*
 * Declares a relation of an entity-relationship model, with a long ID, a name, a long flag word
 * and one end per side.
 */
package com.garvero.cedarbridge.repository.erd;

import com.garvero.cedarbridge.repository.RepositoryException;

public abstract class ERDRelation {
	public abstract long getID() throws RepositoryException;
	public abstract void setID(long value) throws RepositoryException;
	
	/**
	 * res selects the side, ERDRelEnd.resLeft (0) or resRight (1).
	 */
	public abstract ERDRelEnd getRelEnd(int res) throws RepositoryException;
	public abstract void setRelEnd(int res, ERDRelEnd value) throws RepositoryException;
	
	public abstract String getName() throws RepositoryException;
	public abstract void setName(String value) throws RepositoryException;
	
	public abstract long getFlags() throws RepositoryException;
	public abstract void setFlags(long value) throws RepositoryException;
	
	public abstract void Close();
}
