/*
 * Declares the root of an entity-relationship model: it creates and looks up entities and
 * relations, keeps named long flag masks for entities and relations, and can be filled from an XML
 * file named by the caller. RUtil gets one from Repository.getERDModel, reads a single relation
 * mask and then closes it.
 */
package com.garvero.cedarbridge.repository.erd;

import com.garvero.cedarbridge.repository.RepositoryException;

public abstract class ERDModel {
	public abstract ERDEntity addEntity(String name, String source) throws RepositoryException;
	public abstract ERDEntity getEntity(String name) throws RepositoryException;
	public abstract java.util.Map getEntities() throws RepositoryException;
	public abstract java.util.Map getRelations() throws RepositoryException;
	
	public abstract ERDRelation addRelation(String pName, ERDEntity leftParent, String leftName, boolean leftOptional, 
					ERDEntity rightParent, String rightName, boolean rightOptional) throws RepositoryException;
	
	public abstract ERDRelation getRelation(String name) throws RepositoryException;
	public abstract long getEntityFlag(String name) throws RepositoryException;
	public abstract java.util.Map getEntityFlags() throws RepositoryException;
	public abstract void setEntityFlag(String name, long flag) throws RepositoryException;
	
	/**
	 * RUtil asks for the mask named R_USE and ANDs it with ERDRelation.getFlags to decide whether
	 * a relation counts.
	 */
	public abstract long getRelationFlag(String name) throws RepositoryException;
	public abstract void setRelationFlag(String name, long flag) throws RepositoryException;
	
	public abstract void LoadXMLFile(String name) throws RepositoryException;
	
	public abstract void Close();
}
