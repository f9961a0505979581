/*
 * Wraps a COM dispatch pointer to a whole ERD model as an ERDModel: it loads a model from an XML
 * file, adds and looks up entities and relations, and reads entity and relation flag values. Each
 * call fetches the child collection it needs (Entities, Relations, EntityFlags or RelFlags), works
 * on it and closes that collection pointer. Returned items keep their own pointers inside new
 * LegacyERDEntity, LegacyERDRelation or LegacyERDFlag wrappers. Setting flags always throws
 * RepositoryException.
 */
package com.garvero.cedarbridge.activex.repository.erd;

import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDEntity;
import com.garvero.cedarbridge.repository.erd.ERDFlag;
import com.garvero.cedarbridge.repository.erd.ERDModel;
import com.garvero.cedarbridge.repository.erd.ERDRelation;

import java.util.Map;
import java.util.TreeMap;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyERDModel extends ERDModel {

    /**
     * Handle to the COM model. Unlike the other wrappers, this class has no finalize, and Close
     * does not clear the field.
     */
    DispatchPtr dpERDModel = null;

    public LegacyERDModel(DispatchPtr _dpERDModel) {
        this.dpERDModel = _dpERDModel;
    }

    public DispatchPtr getDispatchPtr() {
        return dpERDModel;
    }

    /**
     * The collection's Add creates the entity from name and description and returns its pointer,
     * which becomes the result; the collection is closed before returning.
     */
    public ERDEntity addEntity(String name, String description) throws RepositoryException {
        try {
            DispatchPtr dpEntities = (DispatchPtr) dpERDModel.get("Entities");
            ERDEntity result = new LegacyERDEntity((DispatchPtr) dpEntities.invoke("Add", name, description));
            dpEntities.close();
            return result;
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public ERDEntity getEntity(String name) throws RepositoryException {
        try {
            DispatchPtr dpEntities = (DispatchPtr) dpERDModel.get("Entities");
            DispatchPtr dpEntity = (DispatchPtr) dpEntities.get("Item", name);
            ERDEntity result = new LegacyERDEntity(dpEntity);
            dpEntities.close();
            return result;
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * The file name is passed to the COM method unchanged, and any COM failure becomes a
     * RepositoryException.
     */
    public void LoadXMLFile(String name) throws RepositoryException {
        try {
            dpERDModel.invoke("LoadXMLFile", name);
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Enumerates indices 1 through Count and keys each wrapper by its name in a TreeMap. A Count
     * of 0 yields null rather than an empty map, and with duplicate names the last item wins. For
     * example, entities named Order and Customer come back with Customer first.
     */
    public Map getEntities() throws RepositoryException {
        TreeMap map = null;
        try {
            int i;
            ERDEntity entity;
            DispatchPtr dpEntities = (DispatchPtr) dpERDModel.get("Entities");
            int nCount = ((Integer) dpEntities.get("Count")).intValue();
            if (nCount > 0) {
                map = new TreeMap();
                for (i = 1; i <= nCount; i++) {
                    entity = new LegacyERDEntity((DispatchPtr) dpEntities.get("Item", new Integer(i)));
                    map.put(entity.getName(), entity);
                }
            }
            dpEntities.close();
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
        return map;
    }

    /**
     * Same enumeration over the Relations collection; the local variable named entity holds
     * ERDRelation wrappers.
     */
    public Map getRelations() throws RepositoryException {
        TreeMap map = null;
        try {
            int i;
            ERDRelation entity;
            DispatchPtr dpRelations = (DispatchPtr) dpERDModel.get("Relations");
            int nCount = ((Integer) dpRelations.get("Count")).intValue();
            if (nCount > 0) {
                map = new TreeMap();
                for (i = 1; i <= nCount; i++) {
                    entity = new LegacyERDRelation((DispatchPtr) dpRelations.get("Item", new Integer(i)));
                    map.put(entity.getName(), entity);
                }
            }
            dpRelations.close();
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
        return map;
    }

    /**
     * Same enumeration over EntityFlags; the map values are LegacyERDFlag wrappers whose pointers
     * remain open.
     */
    public Map getEntityFlags() throws RepositoryException {
        TreeMap map = null;
        try {
            int i;
            ERDFlag flag;
            DispatchPtr dpFlags = (DispatchPtr) dpERDModel.get("EntityFlags");
            int nCount = ((Integer)dpFlags.get("Count")).intValue();
            if (nCount > 0) {
                map = new TreeMap();
                for (i = 1; i <= nCount; i++) {
                    flag = new LegacyERDFlag((DispatchPtr) dpFlags.get("Item", new Integer(i)));
                    map.put(flag.getName(), flag);
                }
            }
            dpFlags.close();
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
        return map;
    }

    /**
     * Passes the relation name plus a six-element array to the collection's Add: entity pointer,
     * end name and one-to-some flag for the first side, then the same three for the second. Both
     * entities must be LegacyERDEntity instances, or the cast throws ClassCastException outside
     * the COM handler.
     */
    public ERDRelation addRelation(String name, ERDEntity e0, String name0, boolean isOneToSome0, ERDEntity e1, String name1, boolean isOneToSome1) throws RepositoryException {
        try {
            DispatchPtr dpRelations = (DispatchPtr) dpERDModel.get("Relations");
            ERDRelation result = new LegacyERDRelation((DispatchPtr) dpRelations.invoke("Add", name, new Object[]{
                    ((LegacyERDEntity)e0).getDispatchPtr(), name0, new Boolean(isOneToSome0),
                    ((LegacyERDEntity)e1).getDispatchPtr(), name1, new Boolean(isOneToSome1)}));
            dpRelations.close();
            return result;
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public ERDRelation getRelation(String name) throws RepositoryException {
        try {
            DispatchPtr dpRelations = (DispatchPtr) dpERDModel.get("Relations");
            ERDRelation result = new LegacyERDRelation((DispatchPtr) dpRelations.get("Item", name));
            dpRelations.close();
            return result;
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    /**
     * Reads Value straight from the flag item and closes both the item and the collection, so no
     * wrapper is created; the Integer is widened to long.
     */
    public long getEntityFlag(String name) throws RepositoryException {
        try {
            DispatchPtr dpFlags = (DispatchPtr) dpERDModel.get("EntityFlags");
            DispatchPtr dpFlag = (DispatchPtr) dpFlags.get("Item", name);
            int value = ((Integer)dpFlag.get("Value")).intValue();
            dpFlag.close();
            dpFlags.close();
            return value;
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void setEntityFlag(String name, long value) throws RepositoryException {
        throw new RepositoryException("setEntityFlag unsupported");
    }

    /**
     * Same as getEntityFlag, but reads the RelFlags collection.
     */
    public long getRelationFlag(String name) throws RepositoryException {
        try {
            DispatchPtr dpFlags = (DispatchPtr) dpERDModel.get("RelFlags");
            DispatchPtr dpFlag = (DispatchPtr) dpFlags.get("Item", name);
            int value = ((Integer)dpFlag.get("Value")).intValue();
            dpFlag.close();
            dpFlags.close();
            return value;
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void setRelationFlag(String name, long value) throws RepositoryException {
        throw new RepositoryException("setRelationFlag unsupported");
    }

    /**
     * Closes the model pointer without a null check and leaves the field set.
     */
    public void Close() {
        dpERDModel.close();
    }
}
