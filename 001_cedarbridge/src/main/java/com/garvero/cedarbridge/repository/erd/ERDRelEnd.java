/*
 * Declares one end of a relation: its name, a weak switch and the entity it attaches to, plus the
 * relation it belongs to, the side it sits on and the end on the other side. RUtil reaches a
 * relation from a query row through getRelation here.
 */
package com.garvero.cedarbridge.repository.erd;

import com.garvero.cedarbridge.repository.RepositoryException;

public abstract class ERDRelEnd {
	/**
	 * Side indexes taken by ERDRelation.getRelEnd and setRelEnd.
	 */
	public static final int resLeft = 0;
	public static final int resRight = 1;
	
	public abstract String getName() throws RepositoryException;
	public abstract void setName(String value) throws RepositoryException;
	
	public abstract boolean getWeak() throws RepositoryException;
	public abstract void setWeak(boolean value) throws RepositoryException;
	
	public abstract ERDEntity getEntity() throws RepositoryException;
	public abstract void setEntity(ERDEntity value) throws RepositoryException;
	
	public abstract ERDRelation getRelation() throws RepositoryException;
	
	public abstract String getDescription() throws RepositoryException;
	
	public abstract boolean isOneToSome() throws RepositoryException;
	public abstract int getSide() throws RepositoryException;
	public abstract ERDRelEnd getPair() throws RepositoryException;
	
	public abstract void Close();
	
}
