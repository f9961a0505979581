/*
 * Wraps a COM dispatch pointer to one end of an ERD relation as an ERDRelEnd. It exposes the end's
 * name, weak flag, entity, relation, description, side, pair and one-to-some flag. Navigation
 * methods return new LegacyERDEntity, LegacyERDRelation or LegacyERDRelEnd wrappers, each holding
 * its own pointer obtained from COM and closed through its own Close. Any COMException is rethrown
 * as RepositoryException.
 */
package com.garvero.cedarbridge.activex.repository.erd;

import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDEntity;
import com.garvero.cedarbridge.repository.erd.ERDRelEnd;
import com.garvero.cedarbridge.repository.erd.ERDRelation;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyERDRelEnd extends ERDRelEnd {

    DispatchPtr dpRelEnd;

    public LegacyERDRelEnd(DispatchPtr _dpRelEnd) {
        this.dpRelEnd = _dpRelEnd;
    }

    public DispatchPtr getDispatchPtr() {
        return dpRelEnd;
    }

    public String getName() throws RepositoryException {
        try {
            return (String) dpRelEnd.get("Name");
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void setName(String _name) throws RepositoryException {
        try {
            dpRelEnd.put("Name", _name);
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * The Boolean is auto-unboxed, so a null Weak value throws a NullPointerException that is not
     * wrapped.
     */
    public boolean getWeak() throws RepositoryException {
        try {
            return (Boolean) dpRelEnd.get("Weak");
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void setWeak(boolean _weak) throws RepositoryException {
        try {
            dpRelEnd.put("Weak", new Boolean(_weak));
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public ERDEntity getEntity() throws RepositoryException {
        try {
            return new LegacyERDEntity((DispatchPtr) dpRelEnd.get("Entity"));
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Stores the other wrapper's raw pointer; _entity must be a LegacyERDEntity, or the cast
     * throws ClassCastException.
     */
    public void setEntity(ERDEntity _entity) throws RepositoryException {
        try {
            dpRelEnd.put("Entity", ((LegacyERDEntity)_entity).getDispatchPtr());
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public ERDRelation getRelation() throws RepositoryException {
        try {
            return new LegacyERDRelation((DispatchPtr) dpRelEnd.get("Relation"));
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public String getDescription() throws RepositoryException {
        try {
            return (String) dpRelEnd.get("Description");
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Side and Pair are method calls through invoke, not property reads like the other accessors.
     */
    public int getSide() throws RepositoryException {
        try {
            return ((Integer)dpRelEnd.invoke("Side")).intValue();
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public ERDRelEnd getPair() throws RepositoryException {
        try {
            return new LegacyERDRelEnd((DispatchPtr) dpRelEnd.invoke("Pair"));
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Unboxes explicitly; as with getWeak, a null value ends in a NullPointerException.
     */
    public boolean isOneToSome() throws RepositoryException {
        try {
            return ((Boolean)dpRelEnd.get("IsOneToSome")).booleanValue();
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Sets the field to null so repeat calls do nothing; finalize then passes null to
     * RMWReleaseMemory.Free.
     */
    public void Close() {
        if (dpRelEnd != null) {
            dpRelEnd.close();
        }
        dpRelEnd = null;
    }

    public void finalize() {
        RMWReleaseMemory.Free(dpRelEnd);
    }
}
