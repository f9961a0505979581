/*
 * Project-level node for a folder object, whose children are entity nodes, one per entity type
 * that has objects in the project. getChildren walks every entity in the ERD model and keeps those
 * that meet three conditions: they carry neither the META-OBJECT nor the COMPOSITE flag, they
 * belong to the content provider's root-entity set, and they have a nonzero object count scoped to
 * this project. getName wraps the object's label in a localized format, while getProjectName
 * returns the bare label.
 */
package com.garvero.eclipse.browser;

import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDEntity;
import com.garvero.cedarbridge.repository.erd.ERDModel;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWMessages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RepositoryBrowserProjectObjectNode 
	extends RepositoryBrowserAbstractObjectNode
{


    public RepositoryBrowserProjectObjectNode(RepositoryBrowserContentProvider _cp, String _objectID)
    {
        super(_cp, _objectID);
    }

    /**
     * Returns entity nodes for the root entities that have objects in this project. If null returned, <br>
     * this means, there were no related entities for the object ID.
     */
    public IRepositoryBrowserNode[] getChildren() throws RepositoryBrowserException
    {
        ArrayList children = null;
        try
        {
            Repository repository = contentProvider.getValidRepository();
            IRntObject o = repository.Object(objectID);
            if (o != null)
            {
                ERDModel erd = repository.getERDModel();
                try
                {

                // The flags are bit masks. OR-ing them and AND-ing the result with an entity's
                // flags gives 0 only when neither bit is set. For example, masks 4 and 8 combine
                // to 12: an entity with flags 1 passes, and one with flags 5 does not.
                long lMetaObjectFlag = erd.getEntityFlag("META-OBJECT");
                long lCompositeFlag = erd.getEntityFlag("COMPOSITE");
                Set setRootEntities = contentProvider.getRootEntities();

                Map map = erd.getEntities();
                Iterator it = map.values().iterator();
                while (it.hasNext())
                {
                    ERDEntity ee = (ERDEntity) it.next();

                    if ( (ee.getFlags() & (lMetaObjectFlag | lCompositeFlag)) == 0L
                            && setRootEntities.contains(ee.getName())
                            && repository.ObjectsCount(ee.getName(),
                                    o.getObjectID()) > 0L)
                    {
                        if (children == null)
                        {
                            children = new ArrayList();
                        }
                        
                        // Passes this node's objectID as the project scope, which the entity node
                        // uses for its collection query and hands on to its children.
                        children.add(new RepositoryBrowserEntityNode(contentProvider, ee, objectID));
                    }
                }
                
                }
                finally
                {
                    // Closes the model and the project object even if an entity check throws.
                    erd.Close();
                    o.Close();
                }
            }
        }
        catch (RepositoryException e)
        {
            throw new RepositoryBrowserException(e);
        }

        IRepositoryBrowserNode[] retArr = children != null && children.size() > 0 ? (IRepositoryBrowserNode[]) children
                .toArray(new IRepositoryBrowserNode[children.size()])
                : null;

        return retArr;
    }
    
    public String getName() throws RepositoryBrowserException
    {
        return RMWMessages.getFormattedString(
        		RMWEclipsePlugin.getResourceString("RepositoryBrowserProjectObjectNode_getName"), 
				super.getName());
    }
    
    public String getProjectName() throws RepositoryBrowserException
    {
        return super.getName();
    }
}
