/*
 * Base for browser nodes that each stand for one repository object, identified by an object ID
 * string. Each accessor fetches the object afresh from the content provider's repository, reads
 * one value and closes the object in a finally block, so no object handle outlives the call.
 * RepositoryException is rewrapped as RepositoryBrowserException. When the repository returns no
 * object for the ID, the accessors return null.
 */
package com.garvero.eclipse.browser;

import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDEntity;

public abstract class RepositoryBrowserAbstractObjectNode extends RepositoryBrowserNode
{
    /**
     * RepositoryBrowserObjectNode splits this ID at '#' into type and ID, and
     * RepositoryBrowserEntityNode builds matching keys as entity name, '#', ID. It is
     * package-private, so subclasses read it directly.
     */
    String objectID;

    public RepositoryBrowserAbstractObjectNode(RepositoryBrowserContentProvider _cp, String _objectID)
    {
        super(_cp);
        objectID = _objectID;
    }
    
    public RepositoryBrowserAbstractObjectNode()
    {
        this(null, null);
    }

    /**
     * CAUTION: This method should be overloaded in derived classes to provide a proper behaviour. 
     */
    public String getName() throws RepositoryBrowserException
    {
        String sNodeText = null;
        try
        {
            // getValidRepository throws instead of returning null, so no null check is needed
            // here.
            Repository repository = contentProvider.getValidRepository();  
            IRntObject o = repository.Object(objectID);
            if (o != null)
            {
                try
                {
                    sNodeText = o.getLabel();
                }
                finally
                {
                    // Runs even if getLabel throws, so the object handle is released before the
                    // exception is wrapped below.
                    o.Close();
                }
            }
        }
        catch (RepositoryException e)
        {
            throw new RepositoryBrowserException(e);
        }

        return sNodeText;
    }
    
    /*
    *  Returns a string representation of a specific attribute.
    */
    public String getStringAttr(String name) throws RepositoryBrowserException
    {
    	String sAttrValue = null;
        try
        {
            Repository repository = contentProvider.getValidRepository();
            IRntObject o = repository.Object(objectID);
            if (o != null)
            {
            	try
            	{
            		sAttrValue = o.getStringAttr(name);
            	}
            	finally
            	{
            		o.Close();
            	}
            }
        }
        catch (RepositoryException e)
        {
            throw new RepositoryBrowserException(e);
        }    	
    	return sAttrValue;
    }

	public String getAttr(String name) throws RepositoryBrowserException
	{
		String sAttrValue = null;
        try
        {
            Repository repository = contentProvider.getValidRepository();
            IRntObject o = repository.Object(objectID);
            if (o != null)
            {
            	try
            	{
            		// Converts whatever getAttr returns with toString, unlike getStringAttr, which
            		// asks the object for a string directly.
            		sAttrValue = o.getAttr(name).toString();
            	}
            	finally
            	{
            		o.Close();
            	}
            }
        }
        catch (RepositoryException e)
        {
            throw new RepositoryBrowserException(e);
        }
        return sAttrValue;
	}

    
    public String getObjectID()
    {
        return objectID;
    }
	
	/**
	 * Returns the entity reported by the object. The object is closed before returning, but the
	 * entity itself is handed to the caller without being closed.
	 */
	public ERDEntity getEntity() throws RepositoryBrowserException
	{
		ERDEntity ent = null;
        try
        {
            Repository repository = contentProvider.getValidRepository();
            IRntObject o = repository.Object(objectID);
            if (o != null)
            {
            	try
            	{
            		ent = o.getEntity();
            	}
            	finally
            	{
            		o.Close();
            	}
            }
        }
        catch (RepositoryException e)
        {
            throw new RepositoryBrowserException(e);
        }
		return ent;
	}
}
