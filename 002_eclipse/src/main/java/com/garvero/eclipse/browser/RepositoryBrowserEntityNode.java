/*
 * Browser node for one entity type within a project, whose children are the project's objects of
 * that type. getChildren runs two queries. A collection query scoped to the project builds one
 * object node per object. An XML relation query over the whole entity type then attaches relation
 * nodes to the object nodes it matches. Object nodes get their relation children up front through
 * addChild, so their first expansion uses that prebuilt list instead of querying the repository
 * again.
 */
package com.garvero.eclipse.browser;

import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.RXPRecordFields;
import com.garvero.cedarbridge.repository.RXPRecordSet;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDEntity;
import com.garvero.cedarbridge.repository.erd.ERDModel;
import com.garvero.cedarbridge.repository.erd.ERDRelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

public class RepositoryBrowserEntityNode extends RepositoryBrowserNode
{
    /**
     * Entity type whose objects are listed; its name drives both queries.
     */
    ERDEntity	entity	    = null;
    /**
     * Project folder ID, used as the scope of the collection query and passed on to every child
     * node.
     */
    String      sProjectObjectID = null;
    public RepositoryBrowserEntityNode(RepositoryBrowserContentProvider _cp, ERDEntity _entity, String _sProjectObjectID)
    {
        super(_cp);
        entity = _entity;
        sProjectObjectID = _sProjectObjectID;
    }

    public IRepositoryBrowserNode[] getChildren() throws RepositoryBrowserException
    {
        ArrayList children = null;
        // Maps object ID to its object node, so that relation rows from the second query can be
        // attached to the right child.
        HashMap childids = new HashMap(1000, 1000);
        if (contentProvider == null)
        {
            return null;
        }
        Repository rep = contentProvider.getValidRepository();
        if (rep == null)
        {
            return null;
        }

        try
        {
            ERDModel model = rep.getERDModel();
            Query q = rep.PrepareCollection(entity.getName(),sProjectObjectID);
            try
            {
            while (!q.EOF())
            {

                if (children == null)
                {
                    children = new ArrayList();
                }

                IRntObject o = q.getObject();

                String id = o.getObjectID();
                // The addChild(null) below only allocates the child list.
                // RepositoryBrowserObjectNode.getChildren then treats the node as prebuilt and
                // skips its own query. If no relation node is attached later, that empty list
                // yields null.
                RepositoryBrowserObjectNode node = new RepositoryBrowserObjectNode(
                        contentProvider, id, sProjectObjectID);

                // hack to indicate this node has children
                node.addChild(null);
                childids.put(id, node);

                children.add(node);
                o.Close();
                q.MoveNext();
            }
            }
            finally
            {
                q.Close();
            }

            // NOTE:
            // We want to return only functionally related relationship children here.
            // Children are nodes related by a REFER, USE, GENERATE, or PRODUCE relationship (query below).
            RXPRecordSet rs = rep.CreateRXPRecordSet();
            try
            {
            // Matches every object of this entity type that has such a relation, not only those in
            // the project. Rows carry the left object's ID as LeftID and the relation type as
            // RelType. Rows for objects outside the project find no entry in childids and are
            // dropped.
            String query = new StringBuffer(
                    "<query name='Objects With Children'>")
                    .append("<object>").append("<objecttype>")
                    .append("<type name='").append(entity.getName()).append("'/>")
                    .append("</objecttype>")
                    .append("<fetchtype as='LeftType'/>")
                    .append("<fetchid as='LeftID'/>").append("<related>")
                    .append("<reltype>").append("<or>")
                    .append("<relset flag='REFER'/>")
                    .append("<relset flag='USE'/>")
                    .append("<relset flag='GENERATE'/>")
                    .append("<relset flag='PRODUCE'/>")
                    .append("</or>").append("</reltype>")
                    .append("<fetchtype as='RelType'/>")
                    .append("</related>").append("</object>")
                    .append("</query>").toString();
            rs.Execute(query);

            // Keys are the relation name joined to the object key, so each relation is added at
            // most once per object; for example, relation REL and key ENT#7 give RELENT#7.
            TreeSet relations = new TreeSet();
            while (!rs.EOF())
            {
                RXPRecordFields flds = rs.getFields();
                ERDRelation rel = model.getRelation(flds.Item("RelType")
                        .getValueAsString());
                // Rebuilds the entity name, '#', ID form so the key matches the IDs stored in
                // childids.
                String objectID = new StringBuffer(String.valueOf(entity.getName())).append(
                        '#').append(flds.Item("LeftID").getValueAsString())
                        .toString();
                if (!relations.contains(new StringBuffer(String.valueOf(rel.getName())).append(
                        objectID).toString()))
                {
                    relations.add(new StringBuffer(String.valueOf(rel.getName())).append(
                            objectID).toString());
                    IRepositoryBrowserNode node = new RepositoryBrowserRelationNode(
                            contentProvider, objectID, rel, sProjectObjectID);

                    // The cast holds because only object nodes are ever put into childids.
                    RepositoryBrowserObjectNode obj = (RepositoryBrowserObjectNode) childids
                            .get(objectID);
                    if (obj != null)
                    {
                        obj.addChild(node);
                    }
                }
                flds.Close();
                rs.MoveNext();
            }
            }
            finally
            {
                rs.Close();
            }
        }
        catch (RepositoryException e)
        {
            throw new RepositoryBrowserException(e);
        }

        // An empty result becomes null, which RepositoryBrowserNode.hasChildren reads as no
        // children.
        return children != null && children.size() > 0 ? (IRepositoryBrowserNode[]) children
                .toArray(new IRepositoryBrowserNode[children.size()])
                : null;
    }

    /**
     * The label is the entity's description, read from a freshly fetched ERD model rather than the
     * cached entity. Both the model and the fetched entity are closed before returning.
     */
    public String getName() throws RepositoryBrowserException
    {
        String sName = null;
        try
        {
            Repository rep = contentProvider.getValidRepository();
            ERDModel erd = rep.getERDModel();
            try
            {
                ERDEntity ee = erd.getEntity(entity.getName());
                try
                {
                    sName = ee.getDescription();
                }
                finally
                {
                    ee.Close();
                }
            }
            finally
            {
                erd.Close();
            }
        }
        catch (RepositoryException e)
        {
            throw new RepositoryBrowserException(e);
        }
        
        return sName;
    }

    public ERDEntity getEntity()
    {
        return entity;
    }
}
