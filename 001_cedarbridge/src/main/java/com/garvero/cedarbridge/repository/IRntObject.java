/*
 * Declares a repository object: its ID and label, its ERD entity, typed attribute access by name,
 * Edit and Post, Query cursors over related objects, links to siblings, project membership, and
 * release.
 */
package com.garvero.cedarbridge.repository;

import com.garvero.cedarbridge.repository.erd.ERDEntity;

public interface IRntObject {
	public String getObjectID() throws RepositoryException;
	public void setObjectID(String version) throws RepositoryException;
	public String getLabel() throws RepositoryException;

	public ERDEntity getEntity() throws RepositoryException;

	public String getStringAttr(String attr) throws RepositoryException;
	public Object getAttr(String attr) throws RepositoryException;
	public void setAttr(String attr, Object value) throws RepositoryException;
	public void setStringAttr(String attr, String value) throws RepositoryException;
	public Integer getIntAttr(String attr) throws RepositoryException;
	public void setIntAttr(String attr, Integer value) throws RepositoryException;

	public void Edit() throws RepositoryException;
	public void Post() throws RepositoryException;

	/**
	 * Both methods return a Query that the caller walks with EOF and MoveNext and then closes.
	 */
	public Query PrepareRightRelated() throws RepositoryException;
	public Query PrepareRelated(String entity, String relation) throws RepositoryException;

	public void addObjectToProject(IRntObject recpOther) throws RepositoryException;

	public void Link(String relation, IRntObject sibling) throws RepositoryException;

	/**
	 * Close is the only member that does not declare RepositoryException.
	 */
	public void Close();
}
