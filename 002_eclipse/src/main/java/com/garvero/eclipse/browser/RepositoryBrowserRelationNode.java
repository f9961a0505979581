/*
 * Browser node for one relation type on an object, whose children are the objects on the other
 * side of that relation's links. getChildren walks the right-related query of the object named by
 * rightObjectID. It keeps rows whose relation end belongs to a relation with the same name, and
 * turns each into an object node in the same project. The relation ends, relations, query and
 * source object are closed in nested finally blocks.
 */
package com.garvero.eclipse.browser;

import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDRelEnd;
import com.garvero.cedarbridge.repository.erd.ERDRelation;

import java.util.ArrayList;

public class RepositoryBrowserRelationNode extends RepositoryBrowserNode
{
	ERDRelation relation 			= null;
	/**
	 * ID of the object whose relations are expanded, in the entity name, '#', ID form passed down
	 * by the parent nodes.
	 */
	String rightObjectID 			= null;
    String sProjectObjectID         = null;
	
	public RepositoryBrowserRelationNode(RepositoryBrowserContentProvider _cp, String _rightObjectID, ERDRelation _relation, String _sProjectObjectID)
	{
		super(_cp);
		rightObjectID = _rightObjectID;
		relation = _relation;
		sProjectObjectID = _sProjectObjectID;
	}
    public IRepositoryBrowserNode[] getChildren() throws RepositoryBrowserException {
        ArrayList children = null;
        try {
            IRntObject object = contentProvider.getValidRepository().Object(
                    rightObjectID);
            try {
            String sRelationName = relation.getName();
            Query q = object.PrepareRightRelated();
            try {
            while (!q.EOF()) {
                ERDRelEnd qrelend = q.getRelEnd();
                ERDRelation qrelation = null;
                try {
                qrelation = qrelend.getRelation();

                // Matches by relation name, so one node groups every link of that relation for
                // this object.
                if (qrelation.getName().equals(sRelationName)) {
                    IRntObject objRight = q.getObject();

                    if (children == null) {
                        children = new ArrayList();
                    }

                    // create new node which may have its own children
                    children.add(new RepositoryBrowserObjectNode(
                            contentProvider, objRight.getObjectID(),
                            sProjectObjectID));
                    objRight.Close();
                }
                } finally {
                // qrelation stays null if getRelation throws, so it is closed only when it was
                // obtained; the relation end is closed in either case.
                if (qrelation != null) qrelation.Close();
                qrelend.Close();
                }
                q.MoveNext();
            }
            } finally {
            q.Close();
            }
            } finally {
            object.Close();
            }
        } catch (RepositoryException e) {
            throw new RepositoryBrowserException(e);
        }
        return children != null && children.size() > 0 ? (IRepositoryBrowserNode[]) children
                .toArray(new IRepositoryBrowserNode[children.size()])
                : null;
    }
	
	public String getName() throws RepositoryBrowserException
	{
		String name = null;
		try
		{
			// The label comes from the relation's first end, index 0, which is closed after its
			// description is read.
			ERDRelEnd relend = relation.getRelEnd(0);
			try
			{
				name = relend.getDescription();
			}
			finally
			{
				relend.Close();
			}
		}
		catch(RepositoryException e)
		{
			throw new RepositoryBrowserException(e);
		}
		
		return name;
	}
	
	public ERDRelation getERDRelation()
	{
		return relation;
	}
}
