/*
 * Abstract base for a repository backend. Subclasses supply transactions, object lookup and
 * creation, counts, and queries by entity name or ERDEntity. This class adds overloads that fill
 * in default arguments, plus two folder helpers built on them. Query and RelQuery results are
 * cursors that the caller walks with EOF and MoveNext and then closes.
 */
package com.garvero.cedarbridge.repository;

import java.util.ArrayList;
import java.util.Collection;

//=============================================================
public abstract class Repository {
//=============================================================

	public abstract com.garvero.cedarbridge.repository.erd.ERDModel getERDModel()
			throws RepositoryException;

	public abstract String getDBName() throws RepositoryException;

	
	  /**
	   * A non-static inner class, so an instance needs an enclosing Repository, as in rep.new
	   * PrepareRelSides(PrepareRelSides.prsLeft). Its value is stored as given and is not checked
	   * against the four constants.
	   */
	  public class PrepareRelSides { 
		  public final static int prsNone = 0; 
		  public final static int prsLeft = 1; 
		  public final static int prsRight = 2; 
		  /**
		   * prsBoth's value 3 equals prsLeft | prsRight.
		   */
		  public final static int prsBoth = 3;
		  
		  private int value = prsNone;
		  
		  public PrepareRelSides(int _value) {
			  value = _value;
		  }
		  
		  public int getValue() {
			  return value;
		  }
	 } 
		 

	public abstract void TransBegin() throws RepositoryException;

	public abstract void TransCommit() throws RepositoryException;

	public abstract void TransAbort() throws RepositoryException;

	public abstract void CloseRepository() throws RepositoryException;

	public abstract String GetNextUid() throws RepositoryException;

	public abstract IRntObject Object(String label) throws RepositoryException;

	public abstract IRntObject NewObject(
			com.garvero.cedarbridge.repository.erd.ERDEntity entity,
			String projectID) throws RepositoryException;

	public abstract IRntObject NewObject(String entityName, String projectID)
			throws RepositoryException;

	public abstract IRntObject FindObject(
			com.garvero.cedarbridge.repository.erd.ERDEntity entity,
			String key, String projectID) throws RepositoryException;

	public abstract IRntObject FindObject(String entityName, String key,
			String projectID) throws RepositoryException;

	/**
	 * Passes an empty projectID to the three-argument abstract lookup.
	 */
	public IRntObject FindObject(
			com.garvero.cedarbridge.repository.erd.ERDEntity o, String key)
			throws RepositoryException {
		return FindObject(o, key, "");
	}

	public IRntObject FindObject(String s, String key)
			throws RepositoryException {
		return FindObject(s, key, "");
	}

	public abstract boolean ObjectExists(
			com.garvero.cedarbridge.repository.erd.ERDEntity entity,
			String condition) throws RepositoryException;

	public abstract boolean ObjectExists(String entityName, String condition)
			throws RepositoryException;

	public abstract long ObjectsCount(
			com.garvero.cedarbridge.repository.erd.ERDEntity entity,
			String condition) throws RepositoryException;

	/**
	 * A null condition is handed to the implementation; how null is treated there is up to the
	 * subclass.
	 */
	public long ObjectsCount(com.garvero.cedarbridge.repository.erd.ERDEntity o)
			throws RepositoryException {
		return ObjectsCount(o, null);
	}

	public abstract long ObjectsCount(String entityName, String condition)
			throws RepositoryException;

	public long ObjectsCount(String s) throws RepositoryException {
		return ObjectsCount(s, null);
	}

	public abstract Query PrepareCollection(
			com.garvero.cedarbridge.repository.erd.ERDEntity entity,
			String projectID, String orderBy) throws RepositoryException;

	/**
	 * Passes an empty orderBy to the abstract form.
	 */
	public Query PrepareCollection(
			com.garvero.cedarbridge.repository.erd.ERDEntity o, String projectID)
			throws RepositoryException {
		return PrepareCollection(o, projectID, "");
	}

	public abstract Query PrepareCollection(String entityName,
			String projectID, String orderBy) throws RepositoryException;

	public Query PrepareCollection(String s, String projectID)
			throws RepositoryException {
		return PrepareCollection(s, projectID, "");
	}

	public abstract Query PrepareCondition(String entityName, String condition,
			String orderBy) throws RepositoryException;

	public abstract Query PrepareCondition(
			com.garvero.cedarbridge.repository.erd.ERDEntity entity,
			String condition, String orderBy) throws RepositoryException;

	public abstract RelQuery PrepareRelated(
			com.garvero.cedarbridge.repository.erd.ERDEntity entity,
			String condition, String relEndName) throws RepositoryException;

	public abstract RelQuery PrepareRelated(String entityName,
			String condition, String relEndName) throws RepositoryException;

	public abstract RelQuery PrepareRelatedExt(
			com.garvero.cedarbridge.repository.erd.ERDEntity o, String relEndName,
			String projectID, PrepareRelSides sides) throws RepositoryException;

	/**
	 * Passes null for sides, so implementations must accept a missing PrepareRelSides.
	 */
	public RelQuery PrepareRelatedExt(
			com.garvero.cedarbridge.repository.erd.ERDEntity o, String rend,
			String projectID) throws RepositoryException {
		return PrepareRelatedExt(o, rend, projectID, null);
	}

	public abstract RelQuery PrepareRelatedExt(String entityName,
			String relEndName, String projectID, PrepareRelSides sides)
			throws RepositoryException;

	public RelQuery PrepareRelatedExt(String s, String rend,
			String projectID) throws RepositoryException {
		return PrepareRelatedExt(s, rend, projectID, null);
	}

	public abstract Query PrepareObsoleteEntity() throws RepositoryException;

	public abstract Query PrepareAssociatedObjects(String condition,
			IRntObject associatedWith) throws RepositoryException;

	public abstract Query PrepareAssociatedObjects(String condition,
			String associatedWithOID) throws RepositoryException;

	/**
	 * Passes an empty associatedWithOID string to the abstract overload.
	 */
	public Query PrepareAssociatedObjects(String condition)
			throws RepositoryException {
		return PrepareAssociatedObjects(condition, "");
	}

	public abstract void Upgrade(
			com.garvero.cedarbridge.repository.erd.ERDModel model)
			throws RepositoryException;

	public abstract void NewAddOn(
			com.garvero.cedarbridge.repository.erd.ERDModel model)
			throws RepositoryException;

	public abstract void Invalidate(Collection objects,
			Collection labelsOfObjectsToInvalidate) throws RepositoryException;

	public abstract void Unregister(Collection objects,
			Collection labelsOfObjectsToUnregister) throws RepositoryException;

	public abstract Collection OpenEntityCollection(String entityUid)
			throws RepositoryException;

	public abstract Collection OpenRelEndCollection(String relEndUid)
			throws RepositoryException;

	public abstract Collection OpenRecordset(String query, String orderBy)
			throws RepositoryException;

	/**
	 * Passes a null orderBy to the abstract overload.
	 */
	public Collection OpenRecordset(String Query) throws RepositoryException {
		return OpenRecordset(Query, null);
	}

	public abstract com.garvero.cedarbridge.repository.RXPRecordSet CreateRXPRecordSet()
			throws RepositoryException;

	/**
	 * Returns the labels of all FOLDER objects across projects, or null rather than an empty
	 * collection when the cursor yields none.
	 */
	public Collection getProjects() throws RepositoryException {
		Collection coll = null;
		IRntObject o = null;
		Query query = null;
		query = PrepareCollection("FOLDER", "");
		while (!query.EOF()) {
			o = query.getObject();
			if (o != null) {
				// The list is created lazily, which is why callers can receive null.
				if (coll == null) {
					coll = new ArrayList();
				}
				coll.add(o.getLabel());
				// Each object is closed once its label is copied, so the caller holds only
				// strings.
				o.Close();
			}
			query.MoveNext();
		}
		query.Close();

		return coll;
	}

	/**
	 * Projects are FOLDER objects looked up by label with an empty projectID.
	 */
	public IRntObject getProject(String name) throws RepositoryException {
		return FindObject("FOLDER", name);
	}

	public abstract void Close();
}
