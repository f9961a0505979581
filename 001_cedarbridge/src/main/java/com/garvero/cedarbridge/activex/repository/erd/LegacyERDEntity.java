/*
 * Wraps a COM dispatch pointer to an ERD entity definition as an ERDEntity, reading its name,
 * attributes, relation ends, source name, flags and description. Collection reads fetch a COM
 * collection (Attrs or RelEnds), wrap each item in a LegacyERDAttr or LegacyERDRelEnd, and close
 * the collection pointer before returning. Only the name can be written: setAttr, setRelEnd,
 * setSourceName, setFlags and setDescription always throw RepositoryException. Any COMException is
 * rethrown as RepositoryException.
 */
package com.garvero.cedarbridge.activex.repository.erd;

import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDAttr;
import com.garvero.cedarbridge.repository.erd.ERDEntity;
import com.garvero.cedarbridge.repository.erd.ERDRelEnd;

import java.util.Map;
import java.util.TreeMap;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyERDEntity extends ERDEntity {

    DispatchPtr dpEntity;

    public LegacyERDEntity(DispatchPtr _dpEntity) {
        this.dpEntity = _dpEntity;
    }

    public DispatchPtr getDispatchPtr() {
        return dpEntity;
    }

    public String getName() throws RepositoryException {
        try {
            return (String)dpEntity.get("Name");
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void setName(String _name) throws RepositoryException {
        try {
            dpEntity.put("Name", _name);
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Walks the COM collection by 1-based index from 1 to Count and keys each wrapped attribute by
     * its Name in a TreeMap. The result is therefore sorted by name, and a later item with the
     * same name replaces an earlier one. When Count is 0 the method returns null, not an empty
     * map, so callers must check for null.
     */
    public Map getAttrs() throws RepositoryException {
        TreeMap map = null;
        try {
            int i;
            ERDAttr attr;
            DispatchPtr dpAttrs = (DispatchPtr) dpEntity.get("Attrs");
            int nCount = ((Integer) dpAttrs.get("Count")).intValue();
            if (nCount > 0) {
                map = new TreeMap();
                for (i = 1; i <= nCount; i++) {
                    attr = new LegacyERDAttr((DispatchPtr) dpAttrs.get("Item", new Integer(i)));
                    map.put(attr.getName(), attr);
                }
            }
            // Only the collection pointer is closed here; each item pointer stays open inside its
            // wrapper in the returned map.
            dpAttrs.close();
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
        return map;
    }

    /**
     * Looks the item up by name instead of by index. The collection is closed right away, and the
     * item pointer passes to the new wrapper.
     */
    public ERDAttr getAttr(String name) throws RepositoryException {
        try {
            DispatchPtr dpAttrs = (DispatchPtr) dpEntity.get("Attrs");
            DispatchPtr dpAttr = (DispatchPtr) dpAttrs.get("Item", name);
            dpAttrs.close();
            return new LegacyERDAttr(dpAttr);
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Always throws, so attributes cannot be added through this wrapper.
     */
    public void setAttr(ERDAttr attr) throws RepositoryException {
        throw new RepositoryException("LegacyERDEntity.setAttr unsupported");
    }

    /**
     * Same scheme as getAttrs over the RelEnds collection: 1-based indices, a TreeMap keyed by
     * name, and null when the collection is empty.
     */
    public Map getRelEnds() throws RepositoryException {
        TreeMap map = null;
        try {
            int i;
            ERDRelEnd relend;
            DispatchPtr dpRelends = (DispatchPtr) dpEntity.get("RelEnds");
            int nCount = ((Integer) dpRelends.get("Count")).intValue();
            if (nCount > 0) {
                map = new TreeMap();
                for (i = 1; i <= nCount; i++) {
                    relend = new LegacyERDRelEnd((DispatchPtr) dpRelends.get("Item", new Integer(i)));
                    map.put(relend.getName(), relend);
                }
            }
            dpRelends.close();
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
        return map;
    }

    /**
     * Looks up by name, closes the collection, and keeps the item pointer in the returned wrapper.
     */
    public ERDRelEnd getRelEnd(String name) throws RepositoryException {
        try {
            DispatchPtr dpRelEnds = (DispatchPtr) dpEntity.get("RelEnds");
            DispatchPtr dpRelEnd = (DispatchPtr) dpRelEnds.get("Item", name);
            dpRelEnds.close();
            return new LegacyERDRelEnd(dpRelEnd);
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void setRelEnd(ERDRelEnd relEnd) throws RepositoryException {
        throw new RepositoryException("LegacyERDEntity.setRelEnd unsupported");
    }

    public String getSourceName() throws RepositoryException {
        try {
            return ((String)dpEntity.get("SourceName"));
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void setSourceName(String sourceName) throws RepositoryException {
        throw new RepositoryException("LegacyERDEntity.setSourceName unsupported");
    }

    /**
     * COM returns an Integer, which is widened to long, so the result never exceeds the 32-bit
     * range.
     */
    public long getFlags() throws RepositoryException {
        try {
            return ((Integer)dpEntity.get("Flags")).intValue();
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void setFlags(long flags) throws RepositoryException {
        throw new RepositoryException("LegacyERDEntity.setFlags unsupported");
    }

    public String getDescription() throws RepositoryException {
        try {
            return ((String)dpEntity.get("Description"));
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void setDescription(String description) throws RepositoryException {
        throw new RepositoryException("LegacyERDEntity.setDescription unsupported");
    }

    /**
     * Sets the field to null so a second call does nothing; finalize then passes null to
     * RMWReleaseMemory.Free.
     */
    public void Close() {
        if (dpEntity != null) dpEntity.close();
        dpEntity = null;
    }

    public void finalize() {
        RMWReleaseMemory.Free(dpEntity);
    }
}
