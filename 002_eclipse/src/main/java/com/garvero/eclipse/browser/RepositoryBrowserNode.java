/*
 * Shared base for browser nodes. It keeps the content provider used for repository access and a
 * parent link, and leaves child computation to subclasses.
 */
package com.garvero.eclipse.browser;

public abstract class RepositoryBrowserNode implements IRepositoryBrowserNode
{
	protected RepositoryBrowserContentProvider contentProvider = null;
	
	public RepositoryBrowserContentProvider getContentProvider()
	{
	    return contentProvider;
	}
	
	protected IRepositoryBrowserNode parent = null;

	public IRepositoryBrowserNode getParent()
	{
	    return parent;
	}
	
	public void setParent(IRepositoryBrowserNode _parent)
	{
		parent = _parent;
	}
	
	public RepositoryBrowserNode(RepositoryBrowserContentProvider _contentProvider)
	{
		super();
		contentProvider = _contentProvider;
		parent = null;
	}
	
	public abstract IRepositoryBrowserNode[] getChildren() throws RepositoryBrowserException;

	/**
	 * Works by building the full child array, so it costs as much as getChildren. For object nodes
	 * it also consumes their prebuilt child list.
	 */
	public boolean hasChildren() throws RepositoryBrowserException
	{
		IRepositoryBrowserNode[] children = getChildren();

		if (children != null && children.length > 0)
			return true;
		else
			return false;
	}

}
