package com.garvero.eclipse.browser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Basic element type of the repository browser corresponding to the plain string displayed in the browser
 */
public class RepositoryBrowserStringNode extends RepositoryBrowserNode {
	
	private String title;
	/**
	 * Created lazily. It stays null until the first child is added, and getChildren then returns
	 * null.
	 */
	private ArrayList children;

	/**
	 * Creates new node objects without content provider using provided arguments.
	 *
	 * @param _title - string displayed in the browser
	 * @param _children - child elements 
	 */
	public RepositoryBrowserStringNode(String _title, Collection _children) {
		// String nodes have no content provider. Their children are supplied directly instead of
		// being loaded.
		super(null);
		
		title = _title;
		addChildren(_children);
	}
	
	/**
	 *  Creates new node objects without content provider using provided arguments.
	 *
	 * @param _title string displayed in the browser
	 */
	public RepositoryBrowserStringNode(String _title) {
		this(_title, null);
	}

	/**
	 * Adds child element to this node object.
	 *
	 * @param child to add
	 */
	public void addChild(RepositoryBrowserNode child) {
		
		// A null child is ignored and does not create the list.
		if(child == null) return;
		
		child.setParent(this);
		if(children == null) children = new ArrayList();
		children.add(child);
	}

	/**
	 * Adds child elements to this node object.
	 *
	 * @param _children to add
	 */
	public void addChildren(Collection _children) {
		
		if(_children == null || _children.isEmpty()) return;
		
		Iterator it = _children.iterator();
		while(it.hasNext()) {			
			Object obj = it.next();
			// Only RepositoryBrowserNode elements are stored, with this node as parent. Other
			// objects are skipped.
			if(!(obj instanceof RepositoryBrowserNode)) continue;
			if(obj instanceof IRepositoryBrowserNode) ((IRepositoryBrowserNode)obj).setParent(this);
			if(children == null) children = new ArrayList();
			children.add(obj);							
		}
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.browser.IRepositoryBrowserNode#getChildren()
	 */
	public IRepositoryBrowserNode[] getChildren() {		
		// Each call builds a new array. It returns null, not an empty array, when no child was
		// ever added.
		return children != null ? (RepositoryBrowserNode[])children.toArray(new RepositoryBrowserNode[children.size()]) : null;
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.browser.IRepositoryBrowserNode#hasChildren()
	 */
	public boolean hasChildren() {
		if(children == null || children.isEmpty()) return false;
		return true;		
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.browser.RepositoryBrowserNode#getName()
	 */
	public String getName() {
		return title;
	}
}
