/*
 * Wraps a Jawin COM dispatch pointer to a repository object behind the IRntObject interface. Each
 * property read or write and each method call becomes a get, put or invoke on that pointer by
 * name. Every COMException from the bridge is rethrown as a RepositoryException, so callers deal
 * with one checked error type. Related objects come back as new LegacyERDEntity or LegacyQuery
 * wrappers around the dispatch pointers that COM returns. All methods share the one wrapped
 * pointer, and once Close sets it to null, further calls fail.
 */
package com.garvero.cedarbridge.activex.repository;

import com.garvero.cedarbridge.activex.repository.erd.LegacyERDEntity;
import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDEntity;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyRntObject implements IRntObject {

    /**
     * Late-bound handle to the COM repository object, held by this wrapper until Close releases it
     * and sets it to null.
     */
    DispatchPtr dpObject;

    /**
     * Package-private, so instances are built within this package. The pointer is stored as given,
     * with no null check and no COM call, so a bad pointer only shows up on first use.
     */
    LegacyRntObject(DispatchPtr _dpObject) throws RepositoryException {
        this.dpObject = _dpObject;
    }

    /**
     * Exposes the raw pointer so that Link and addObjectToProject can pass another wrapper's COM
     * object as a call argument.
     */
    public DispatchPtr getDispatchPtr() {
        return dpObject;
    }

    public String getObjectID() throws RepositoryException {
        try {
            return (String)dpObject.get("ObjectId");
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void setObjectID(String s) throws RepositoryException {
        try {
            dpObject.put("ObjectId", s);
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Catches any Exception, not only COMException, so a failed String cast of a non-string Label
     * is also reported as RepositoryException.
     */
    public String getLabel() throws RepositoryException {
        try {
            return (String)dpObject.get("Label");
        }
        catch (Exception e) {
            throw new RepositoryException(e);
        }
    }

    public ERDEntity getEntity() throws RepositoryException {
        try {
            return new LegacyERDEntity((DispatchPtr)dpObject.get("Entity"));
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Writes the parameterized Attrs property indexed by attribute name. setAttr and setIntAttr
     * make the same call and differ only in the declared value type.
     */
    public void setStringAttr(String name, String value) throws RepositoryException {
        try {
            dpObject.put("Attrs", name, value);
        }
        catch (Exception e) {
            throw new RepositoryException(e);
        }
    }

    public String getStringAttr(String name) throws RepositoryException {
        try {
            return (String)dpObject.get("Attrs", name);
        }
        catch (Exception e) {
            throw new RepositoryException(e);
        }
    }

    public void setAttr(String name, Object value) throws RepositoryException {
        try {
            dpObject.put("Attrs", name, value);
        }
        catch (Exception e) {
            throw new RepositoryException(e);
        }
    }

    public Object getAttr(String name) throws RepositoryException {
        try {
            return dpObject.get("Attrs", name);
        }
        catch (Exception e) {
            throw new RepositoryException(e);
        }
    }

    public void setIntAttr(String name, Integer value) throws RepositoryException {
        try {
            dpObject.put("Attrs", name, value);
        }
        catch (Exception e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Only COMException is wrapped here, so a value that is not an Integer surfaces as
     * ClassCastException, while a null value is returned as null.
     */
    public Integer getIntAttr(String name) throws RepositoryException {
        try {
            return (Integer)dpObject.get("Attrs", name);
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Nothing here tracks whether Edit was called before Post; any ordering rule is left to the
     * COM object.
     */
    public void Edit() throws RepositoryException {
        try {
            dpObject.invoke("Edit");
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void Post() throws RepositoryException {
        try {
            dpObject.invoke("Post");
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Returns a new LegacyQuery around the pointer COM returns. PrepareRelated below passes the
     * relation end name and the project id through unchanged.
     */
    public Query PrepareRightRelated() throws RepositoryException {
        try {
            return new LegacyQuery((DispatchPtr)dpObject.invoke("PrepareRightRelated"));
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public Query PrepareRelated(String rend, String sProjectID) throws RepositoryException {
        try {
            return new LegacyQuery((DispatchPtr)dpObject.invoke("PrepareRelated", rend, sProjectID));
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Same as Link with the fixed relation end BelongsTo. The cast requires project to be a
     * LegacyRntObject, otherwise ClassCastException is thrown outside the COMException handler.
     */
    public void addObjectToProject(IRntObject project) throws RepositoryException {
        try {
            dpObject.invoke("Link", "BelongsTo", ((LegacyRntObject)project).getDispatchPtr());
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void Link(String relend, IRntObject obj) throws RepositoryException {
        try {
            dpObject.invoke("Link", relend, ((LegacyRntObject)obj).getDispatchPtr());
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * A second call finds the field null and does nothing.
     */
    public void Close() {
        if (dpObject != null) dpObject.close();
        dpObject = null;
    }

    /**
     * Runs at garbage collection and hands the current pointer, which is null if Close already
     * ran, to RMWReleaseMemory.Free.
     */
    public void finalize() {
        RMWReleaseMemory.Free(dpObject);
    }

}
