package com.garvero.eclipse.model;

import com.garvero.eclipse.nature.RMWNature;

import java.io.InputStream;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * Lets the model handle projects and resources as plain Object; each provider works only on
 * resources of its own kind.
 */
public interface IProjectInfoProvider {

	/**
	 * Values returned by getProviderType.
	 */
	public static final int rmweclipseProvider 	= 1;		// Provider type for rmwEclipse project
	public static final int rmwzosProvider 		= 2;		// Provider type for rmwZos project

	public RMWNature getRMWNature(Object project);
	public String getProjectName(Object project);			// Returns the plain name of the project
	public Object getProject(String projectName);			// Returns project object
	public Object getFile(Object project, String path);		// Returns the resource < root in project > from path 
	/**
	 * HCContextCache lower-cases this path's OS string to find a used file in the current context.
	 */
	public IPath getProjectRelativePath(Object resource);
	public Vector getAllEclipseProjects();
	
	public InputStream getResourceContent(Object resource);	// returns an inputstream with resource's contents
	public String getResourceName(Object resource);			// Returns the resource's name
	public String getFileExtension(Object resource);			// Returns the extension of a file
	public int getProviderType();	
	
	public void setProperty(Object resource, String key, String value);
	public String getProperty(Object resource, String key);
	/**
	 * HCContextCache keys its contexts by this path.
	 */
	public IPath getFullPath(Object resource);
	public IPath getOriginLocation(Object resource);
	public boolean checkResourceType(Object resource);		// Checks if provider can handle this resource type 

	public boolean isAccesible(Object resource);
	public boolean hasRMWNature(Object resource);
	public void setRMWNature(Object resource) throws CoreException;
	public Object checkEditorInput(IWorkbenchPart part);
	
	public IEditorPart openEditor(IWorkbenchPage page, Object obj, boolean activate) throws PartInitException;

	public Object getResourceParent(Object resource);
	public Object[] getResourceMembers(Object resource);

	public boolean isProject(Object resource);
	public boolean isFolder(Object resource);
	/**
	 * HCContextCache drops a cached context only for resources where this is true.
	 */
	public boolean isFile(Object resource);
	
}
