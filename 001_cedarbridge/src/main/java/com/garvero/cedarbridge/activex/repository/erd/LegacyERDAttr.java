/*
 * Wraps a COM dispatch pointer to one attribute definition as an ERDAttr, mapping name, type,
 * description and persistence onto the COM properties Name, AttrType, Description and Persistent.
 * Each accessor is a single get or put, and any COMException is rethrown as RepositoryException.
 */
package com.garvero.cedarbridge.activex.repository.erd;

import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDAttr;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyERDAttr extends ERDAttr {

    DispatchPtr dpAttr;

    public LegacyERDAttr(DispatchPtr _dpAttr) {
        this.dpAttr = _dpAttr;
    }

    public DispatchPtr getDispatchPtr() {
        return dpAttr;
    }

    public String getName() throws RepositoryException {
        try {
            return (String) dpAttr.get("Name");
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void setName(String _name) throws RepositoryException {
        try {
            dpAttr.put("Name", _name);
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * The type lives in the COM property AttrType, not Type.
     */
    public String getType() throws RepositoryException {
        try {
            return (String) dpAttr.get("AttrType");
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void setType(String _type) throws RepositoryException {
        try {
            dpAttr.put("AttrType", _type);
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public String getDescription() throws RepositoryException {
        try {
            return (String) dpAttr.get("Description");
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void setDescription(String _description) throws RepositoryException {
        try {
            dpAttr.put("Description", _description);
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * The Boolean is auto-unboxed, so a null Persistent value throws a NullPointerException that
     * is not wrapped.
     */
    public boolean getPersistent() throws RepositoryException {
        try {
            return (Boolean) dpAttr.get("Persistent");
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * The primitive is boxed explicitly because the dispatch call takes Object arguments.
     */
    public void setPersistent(boolean _persistent) throws RepositoryException {
        try {
            dpAttr.put("Persistent", new Boolean(_persistent));
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Sets the field to null so a repeated Close skips the COM call; later accessors then fail on
     * the null field.
     */
    public void Close() {
        if (dpAttr != null) {
            dpAttr.close();
        }
        dpAttr = null;
    }

    /**
     * Called by the garbage collector; passes the field, which is null if Close already ran, to
     * RMWReleaseMemory.Free.
     */
    public void finalize() {
        RMWReleaseMemory.Free(dpAttr);
    }
}
