/*
 * Adapts a COM repository object to the Repository API: each supported method invokes one COM
 * member and wraps any returned pointer in a new LegacyRntObject, LegacyQuery, LegacyRelQuery,
 * LegacyERDModel or LegacyRXPRecordSet. Most lookups come in pairs, one taking an ERDEntity whose
 * own pointer is passed, and one taking a String in its place. Every COMException is rethrown as
 * RepositoryException. The invalidation and collection-opening methods always throw it. Returned
 * wrappers hold their own pointers and are released through their own Close.
 */
package com.garvero.cedarbridge.activex.repository;

import com.garvero.cedarbridge.activex.repository.erd.LegacyERDEntity;
import com.garvero.cedarbridge.activex.repository.erd.LegacyERDModel;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.RXPRecordSet;
import com.garvero.cedarbridge.repository.RelQuery;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDEntity;
import com.garvero.cedarbridge.repository.erd.ERDModel;

import java.util.Collection;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyRepository extends Repository {

	/**
	 * The pointer to the COM repository; every wrapper built here comes from a call on it.
	 */
	private DispatchPtr dpRepository = null;

	public LegacyRepository(DispatchPtr _dpRepository) {
		dpRepository = _dpRepository;
	}
	
	/**
	 * Returns the field itself, the same pointer that Close releases.
	 */
	public org.jawin.DispatchPtr getDispatchPtr(){
		return dpRepository;
	}

	public ERDModel getERDModel() throws RepositoryException {
		try {
			// A new LegacyERDModel wraps the ERD property on each call.
			return new LegacyERDModel(
					(DispatchPtr)dpRepository.get("ERD"));
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}

	public String getDBName() throws RepositoryException {
		try {
			return (String)dpRepository.get("DBName");
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * Begin, commit and abort each invoke the matching COM method. This class keeps no transaction
	 * state, so pairing TransBegin with TransCommit or TransAbort is left to the caller.
	 */
	public void TransBegin() throws RepositoryException {
		try {
			dpRepository.invoke("TransBegin"); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public void TransCommit() throws RepositoryException {
		try {
			dpRepository.invoke("TransCommit"); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public void TransAbort() throws RepositoryException {
		try {
			dpRepository.invoke("TransAbort"); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * Only invokes the COM CloseRepository method; the dispatch pointer itself stays open until
	 * Close.
	 */
	public void CloseRepository() throws RepositoryException {
		try {
			dpRepository.invoke("CloseRepository"); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public String GetNextUid() throws RepositoryException {
		try {
			return (String)dpRepository.invoke("GetNextUid"); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * Wrappers are not cached, so two calls with the same id give two distinct objects, each
	 * owning its own pointer.
	 */
	public IRntObject Object(String objID) throws RepositoryException {
		try {
			return new LegacyRntObject ((DispatchPtr)dpRepository.invoke("Object",objID));
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * The entity must be a LegacyERDEntity, or the cast throws ClassCastException before COM is
	 * reached; its pointer is sent in place of the entity.
	 */
	public IRntObject NewObject(ERDEntity o, String key) throws RepositoryException {
		try {
			return new LegacyRntObject((DispatchPtr)dpRepository.invoke("NewObject",((LegacyERDEntity)o).getDispatchPtr(), key)); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * String variant: s is passed in the position where the entity pointer goes in the overload
	 * above.
	 */
	public IRntObject NewObject(String s, String key) throws RepositoryException {
		try {
			return new LegacyRntObject((DispatchPtr)dpRepository.invoke("NewObject",s,key));
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public IRntObject FindObject(ERDEntity o, String key, String projectID) throws RepositoryException {
		try {
			return new LegacyRntObject((DispatchPtr)dpRepository.invoke("FindObject",((LegacyERDEntity)o).getDispatchPtr(), key, projectID)); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public IRntObject FindObject(String s, String key, String projectID) throws RepositoryException {
		try {
			return new LegacyRntObject((DispatchPtr)dpRepository.invoke("FindObject",s,key,projectID));
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * Returns the COM Boolean unboxed, with the same cast rule for the entity as NewObject.
	 */
	public boolean ObjectExists(ERDEntity o, String key) throws RepositoryException {
		try {
			return(Boolean)dpRepository.invoke("ObjectExists",((LegacyERDEntity)o).getDispatchPtr(), key);
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public boolean ObjectExists(String s, String key) throws RepositoryException {
		try {
			return(Boolean)dpRepository.invoke("ObjectExists",s,key);
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * COM returns an Integer, which is widened to the declared long, so counts stay within int
	 * range.
	 */
	public long ObjectsCount(ERDEntity o, String projectID) throws RepositoryException {
		try {
			return ((Integer)dpRepository.invoke("ObjectsCount",((LegacyERDEntity)o).getDispatchPtr(), projectID)).intValue(); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public long ObjectsCount(String s, String projectID) throws RepositoryException {
		try {
			return ((Integer)dpRepository.invoke("ObjectsCount",s,projectID)).intValue();
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * The result is wrapped in a LegacyQuery, which the caller walks with EOF and MoveNext and
	 * should Close.
	 */
	public Query PrepareCollection(ERDEntity o, String projectID, String sortField) throws RepositoryException {
		try {
			return new LegacyQuery((DispatchPtr)dpRepository.invoke("PrepareCollection",((LegacyERDEntity)o).getDispatchPtr(), projectID, sortField)); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public Query PrepareCollection(String s, String projectID, String sortField) throws RepositoryException {
		try {
			return new LegacyQuery((DispatchPtr)dpRepository.invoke("PrepareCollection",s, projectID, sortField));
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * cond is passed through unchanged, so its syntax is whatever the COM repository accepts.
	 */
	public Query PrepareCondition(ERDEntity o, String cond, String projectID) throws RepositoryException {
		try {
			return new LegacyQuery((DispatchPtr)dpRepository.invoke("PrepareCondition",((LegacyERDEntity)o).getDispatchPtr(), cond, projectID)); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public Query PrepareCondition(String s, String cond, String projectID) throws RepositoryException {
		try {
			return new LegacyQuery((DispatchPtr)dpRepository.invoke("PrepareCondition",s, cond, projectID));
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * Returns a LegacyRelQuery, which supports reads by index as well as walking as a cursor.
	 */
	public RelQuery PrepareRelated(ERDEntity o, String rend, String projectID) throws RepositoryException {
		try {
			return new LegacyRelQuery((DispatchPtr)dpRepository.invoke("PrepareRelated",((LegacyERDEntity)o).getDispatchPtr(), rend, projectID)); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public RelQuery PrepareRelated(String s, String rend, String projectID) throws RepositoryException {
		try {
			return new LegacyRelQuery((DispatchPtr)dpRepository.invoke("PrepareRelated",s, rend, projectID));
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public RelQuery PrepareRelatedExt(ERDEntity o, String rend, String projectID, PrepareRelSides sides) throws RepositoryException {
		try {
			// PrepareRelSides is reduced to its integer value and boxed, since the dispatch call
			// takes Object arguments.
			return new LegacyRelQuery((DispatchPtr)dpRepository.invoke("PrepareRelatedExt",((LegacyERDEntity)o).getDispatchPtr(), rend, projectID, new Integer(sides.getValue()))); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public RelQuery PrepareRelatedExt(String s, String rend, String projectID, PrepareRelSides sides) throws RepositoryException {
		try {
			return new LegacyRelQuery((DispatchPtr)dpRepository.invoke("PrepareRelatedExt",s, rend, projectID, new Integer(sides.getValue())));
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * The dispatch name here must match the COM member exactly, because names are looked up at run
	 * time.
	 */
	public Query PrepareObsoleteEntity() throws RepositoryException {
		try {
			return new LegacyQuery((DispatchPtr)dpRepository.invoke("PrepareAbsoleteEntity"));
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public Query PrepareAssociatedObjects(String condition, IRntObject o) throws RepositoryException {
		try {
			// The IRntObject must be a LegacyRntObject; its pointer, not the wrapper, is passed as
			// the second argument.
			return new LegacyQuery((DispatchPtr)dpRepository.invoke("PrepareAssociatedObjects", condition, ((LegacyRntObject)o).getDispatchPtr())); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	public Query PrepareAssociatedObjects(String condition, String s) throws RepositoryException {
		try {
			return new LegacyQuery((DispatchPtr)dpRepository.invoke("PrepareAssociatedObjects",condition, s));
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * The new model must be a LegacyERDModel so that its pointer can be sent to COM.
	 */
	public void Upgrade(ERDModel newERD) throws RepositoryException {
		try {
			dpRepository.invoke("Upgrade",  ((LegacyERDModel)newERD).getDispatchPtr()); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}		
	}
	
	public void NewAddOn(ERDModel newERD) throws RepositoryException {
		try {
			dpRepository.invoke("NewAddOn", ((LegacyERDModel)newERD).getDispatchPtr()); 
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
	}
	
	/**
	 * Always throws RepositoryException, like the four methods below, so callers cannot use these
	 * on this adapter.
	 */
	public void Invalidate(java.util.Collection objIDs, java.util.Collection DeletedSources) throws RepositoryException {
		throw new RepositoryException("Invalidate unsupported"); 
	}
	
	public void Unregister(java.util.Collection objIDs, java.util.Collection DeletedSources) throws RepositoryException {
		throw new RepositoryException("Unregister unsupported"); 
	}
	
	public java.util.Collection OpenEntityCollection(String QueryString) throws RepositoryException {
		throw new RepositoryException("OpenEntityCollection unsupported"); 
	}
	
	public java.util.Collection OpenRelEndCollection(String QueryString) throws RepositoryException {
		throw new RepositoryException("OpenRelEndCollection unsupported"); 
	}
	
	public java.util.Collection OpenRecordset(String Query, String ProjectID) throws RepositoryException {
		throw new RepositoryException("OpenRecordset unsupported"); 
	}

	/**
	 * Releases the repository pointer; wrappers created from it hold their own pointers and are
	 * closed separately.
	 */
	public void Close() {
		dpRepository.close();
	}
	
	public RXPRecordSet CreateRXPRecordSet() throws RepositoryException {
		try {
			// The COM member name is used exactly as written; the new record set is then filled by
			// calling its Execute.
			return new LegacyRXPRecordSet((DispatchPtr)dpRepository.invoke("CreateRXPRecorset"));
		} catch (COMException e) {
			throw new RepositoryException(e);
		}
		
	}
}
