package com.garvero.eclipse.browser;

import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.RMWModel;

import java.util.Vector;

/**
 * Base class for Repository Browser Element type Resource (Project, Folder, File)
 */
public class RepositoryBrowserResourceNode extends RepositoryBrowserNode {

	/** Project type id */
	public static final int PROJECT = 1;
	/** Folder type id */
	public static final int FOLDER = 2;
	/** File type id */
	public static final int FILE = 3;
	
	private String name = null;
	private Object res = null;	
	private int type;
	private RepositoryBrowserContentProvider contentProvider;
	
	/**
	 * Creates new Node object of type Resource.
	 *
	 * @param _contentProvider - content provider associated with the element
	 * @param _name - name to be displayed  
	 * @param _res - resource represented by the element
	 * @param _type - type id of the element (Project, Folder, File)
	 */
	public RepositoryBrowserResourceNode(RepositoryBrowserContentProvider _contentProvider, String _name, Object _res, int _type) {
		super(_contentProvider);
		
		contentProvider = _contentProvider;
		
		res = _res;
		name = _name;
		type = _type;
	}
	
	/* (non-Javadoc)
	 * @see com.garvero.eclipse.browser.IRepositoryBrowserNode#getChildren()
	 */
	public IRepositoryBrowserNode[] getChildren() throws RepositoryBrowserException {

		// Children are gathered here, but an empty result is returned as null rather than as an
		// empty array, so callers must check for null.
		Vector rbnChildren = new Vector();
		try {
		
			// Only projects and folders are expanded. A FILE node always yields null.
			if(type == PROJECT || type == FOLDER) { 
				IProjectInfoProvider prjprovider = RMWModel.getRMWModel().getProjectProvider(res);
				Object[] children = prjprovider.getResourceMembers(res);
				
				// A container with no members returns null, the same result as one whose members
				// were all skipped.
				if( children == null || children.length == 0 ) return null;
				
				for(int i = 0; i < children.length; i++) {
					Object child = children[i];
					// Inaccessible members are left out entirely.
					if(prjprovider.isAccesible(child)) {
						if(prjprovider.isFolder(child)) {
							rbnChildren.add(new RepositoryBrowserResourceNode(contentProvider, prjprovider.getResourceName(child), child, FOLDER));
						}
						else if(prjprovider.isFile(child)) {

							String extention = prjprovider.getFileExtension(child);
							String entity = RMWUtil.getObjectType(extention);
							// A file whose extension maps to no object type is shown as a plain
							// file. Otherwise it is shown as the repository object found by type
							// and resource name.
							if(entity == null) {
								rbnChildren.add(new RepositoryBrowserResourceNode(
										contentProvider, prjprovider.getResourceName(child), child, FILE));					
							}
							else {
								// Without a content provider or a valid repository the whole call
								// returns null, even if other children were already gathered.
								if(contentProvider == null) return null;
								Repository rep = contentProvider.getValidRepository();
								if(rep == null) return null;
								
								try {
									IRntObject o = rep.FindObject(entity, prjprovider.getResourceName(child));
									rbnChildren.add(new RepositoryBrowserObjectNode(contentProvider, o.getObjectID(), ""));
									// The node keeps only the object ID, so the object is closed
									// right after it is read.
									o.Close();
								}
								catch (RepositoryException e) {
									throw new RepositoryBrowserException(e);
								}
							}	
						}
					}
				}
			}
		}
		catch(Exception e) {
			// Any failure, including the RepositoryBrowserException thrown above, is rethrown
			// wrapped in a RepositoryBrowserException.
			throw new RepositoryBrowserException(e);

		}
		
		return rbnChildren.isEmpty() ? null : (IRepositoryBrowserNode[])rbnChildren.toArray(new IRepositoryBrowserNode[rbnChildren.size()]);
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.browser.IRepositoryBrowserNode#getName()
	 */
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.browser.IRepositoryBrowserNode#getLocation()
	 */
	public String getLocation() {
		// Path relative to the project, using the OS separator.
		return RMWModel.getRMWModel().getProjectProvider(res).getProjectRelativePath(res).toOSString();
	}

	/**
	 * Gets type id for this element (Project, Folder, File)
	 *
	 * @return type id
	 */
	public int getType() { 
		return type;
	}
	
}
