/*
 * Contract for repository browser tree nodes: a label, child nodes and a settable parent link,
 * where repository reads may fail.
 */
package com.garvero.eclipse.browser;

public interface IRepositoryBrowserNode {
	public String getName() throws RepositoryBrowserException;

	public IRepositoryBrowserNode[] getChildren() throws RepositoryBrowserException;

	public boolean hasChildren() throws RepositoryBrowserException;
	public IRepositoryBrowserNode getParent();
    public void setParent(IRepositoryBrowserNode _parent);
}
