/*
 * Holds the repository and display name shared by every browser node built from it, and produces
 * the top level of the tree. Nodes call getValidRepository for each read, so setRepository must
 * supply a repository before any expansion; until then reads fail with a localized
 * RepositoryBrowserException. getRootNodes lists folder objects as project nodes. getRootEntities
 * exposes the global root-entity set that project nodes filter on.
 */
package com.garvero.eclipse.browser;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.options.RMWGlobalOptions;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.eclipse.RMWEclipsePlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RepositoryBrowserContentProvider
{
	/**
	 * Starts null. setRepository can replace or clear it at any time, and that affects nodes
	 * already built, since they read it on every call.
	 */
	private Repository repository = null;
	
	private Repository getRepository()
	{
	    return repository;
	}
	
	public Repository getValidRepository() throws RepositoryBrowserException
	{
	    Repository rep = getRepository();
	    if (rep != null)
	    {
	        return rep;
	    }

	    throw new RepositoryBrowserException(RMWEclipsePlugin.getResourceString("RepositoryBrowserContentProvider_RepositoryBrowserException"));
	}

	public void setRepository(Repository _repository)
	{
	    repository = _repository;
	}
	
	private String name = null;

	public String getName()
	{
		return name;
	}
	
	public RepositoryBrowserContentProvider(String _name)
	{
		super();
		repository = null;
		name = _name;
	}
	
	/**
	 * Set of entity names from global options. RepositoryBrowserProjectObjectNode tests membership
	 * by entity name.
	 */
	public Set getRootEntities() throws RepositoryBrowserException
	{
	    try
        {
            return RMWGlobalOptions.getRootEntities();
        }
        catch (LegacyException ex)
        {
            throw new RepositoryBrowserException(ex);
        }
	}
	
	/**
	 * Repository Projects.  This is a List of RepositoryBrowserProjectObjectNode objects,
	 * or null if there are none.
	 */
	public List getRootNodes() throws RepositoryBrowserException
	{
		// Created lazily, so the method returns null rather than an empty list when the query
		// yields no objects.
		ArrayList list = null;
	    IRntObject o = null;
		try
		{
			Query query = null;
			try
			{
		    query = getValidRepository().PrepareCollection("FOLDER", "");
			while(!query.EOF())
			{
                o = query.getObject();
                if (o != null)
                {
                    if (list == null)
                    {
                        list = new ArrayList();
                    }

                    list.add(new RepositoryBrowserProjectObjectNode(this,
                            o.getObjectID()));
                    o.Close();
                    // Cleared after closing so the finally block does not close the same object a
                    // second time.
                    o = null;
                }
                query.MoveNext();
			}
			}
			finally
			{
			    if (o != null)
			    {
			        o.Close();
			    }
			    if (query != null)
			    {
			        query.Close();
			    }
			}
		}
		catch(RepositoryException e)
		{
			throw new RepositoryBrowserException(e);
		}
		return list;
	}
}
