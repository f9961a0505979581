/*
 * Adapts the Eclipse workspace and editor API to the IProjectInfoProvider interface, so callers
 * pass plain Objects and get project, file, path and editor data back. Most methods first test the
 * runtime type (IResource, IFile, IProject, IContainer or the RMW system-file types) and answer
 * null, false or Path.EMPTY for anything else. RMW settings are persistent project properties,
 * read and written only through getProperty and setProperty. A project counts as RMW when it has
 * the nature id and its "RMWWorkspacePath" property is set. getRMWNature and hasRMWNature apply
 * that same test, and setRMWNature adds only the nature id, so the property has to be set
 * separately.
 */
package com.garvero.eclipse.model;

import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.nature.RMWNature;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * the standard implementation of IProjectInfoProvider interface,
 * will be used in normal(no UI Plugin extend) 
 */
public class StandardProjectProvider implements IProjectInfoProvider{

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getRMWNature(java.lang.Object)
	 */
	public RMWNature getRMWNature(Object obj) {
		// prj stays null for anything that is not an IResource, so the test below fails and the
		// method returns null.
		IProject prj = null;
		
		if(obj instanceof IResource){
			prj = ((IResource)obj).getProject();
		}
		
		// hasNature throws CoreException for a closed or missing project; it is swallowed here, so
		// such a project also gives null.
		try {
			if(prj!=null
				&& prj.hasNature("com.garvero.eclipse.RMWNature")
				&& getProperty(prj,"RMWWorkspacePath") != null){
				// The RMWNature constructor reads the project's properties back through this
				// provider.
				return new RMWNature(prj,this);
			}
		} catch (CoreException e) {
			
		}
		
		return null;
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getAllEclipseProjects()
	 */
	public Vector getAllEclipseProjects() {
		
		IWorkspaceRoot root = RMWEclipsePlugin.getWorkspace().getRoot();
		IProject projects[] = root.getProjects();
		
		// Only open projects are collected; the Vector starts with room for 5 and grows by 5.
		Vector cols = new Vector(5/*initialcapacity*/,5/*increasecapacity*/);
		for(int i=0; i<projects.length; i++){
			if( projects[i].isOpen() ){
				cols.addElement(projects[i]);
			}
		}
		
		return cols;
	}
	
	
	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getResourceContent(java.lang.Object)
	 */
	public InputStream getResourceContent(Object obj) {
		if(obj instanceof IFile){
			try {
				// The caller must close the returned stream; a missing or out-of-sync file raises
				// CoreException, which becomes null.
				return ((IFile)obj).getContents();
			} catch (CoreException e) {
				return null;
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getResourceName(java.lang.Object)
	 */
	public String getResourceName(Object obj) {
		if(obj instanceof IResource){
			return ((IResource)obj).getName();
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getFileExtension(java.lang.Object)
	 */
	public String getFileExtension(Object obj) {
		if(obj instanceof IFile){
			return ((IFile)obj).getFileExtension();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getProjectName(java.lang.Object)
	 */
	public String getProjectName(Object obj) {
		if(obj instanceof IResource){
			// Any resource, including a project itself, reports the name of its owning project.
			return ((IResource)obj).getProject().getName();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getProject(java.lang.String)
	 */
	public Object getProject(String prjname) {
		IWorkspaceRoot root = RMWEclipsePlugin.getWorkspace().getRoot();
		// root.getProject returns a handle even for a name with no project behind it, so exists()
		// decides between the project and null.
		IProject prj = root.getProject(prjname);
		if(prj.exists()) {
			return prj;
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getFile(java.lang.Object, java.lang.String)
	 */
	public Object getFile(Object prj, String relativepath){
		// An empty path yields null instead of a file handle; the returned IFile is only a handle
		// and may not exist on disk.
		if(prj instanceof IProject && !relativepath.equals("")){
			return ((IProject)prj).getFile(relativepath);
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getProviderType()
	 */
	public int getProviderType() {
		return rmweclipseProvider;
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getProperty(java.lang.Object, java.lang.String)
	 */
	public String getProperty(Object prj, String key) {
		// Keys are stored under the qualifier "com.garvero.eclipse", so every key must go
		// through getProperty and setProperty to be found again. Returns null for non-projects,
		// for unset keys and on CoreException.
		try {
			if(prj instanceof IProject){
				return ((IProject)prj).getPersistentProperty(new QualifiedName("com.garvero.eclipse",key));
			}
		} catch (CoreException e) {
			return null;
		}
		
		return null;
		
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#setProperty(java.lang.Object, java.lang.String, java.lang.String)
	 */
	public void setProperty(Object prj, String key, String strVal) {
		try {
			// Non-projects are ignored, and a CoreException from a closed or missing project is
			// swallowed, so callers get no sign that nothing was stored. A null strVal removes the
			// property.
			if(!(prj instanceof IProject))return;
				
			((IProject)prj).setPersistentProperty(new QualifiedName("com.garvero.eclipse",key),strVal);
		} catch (CoreException e) {
		}
	}

	public boolean checkResourceType(Object res){
		if(res instanceof IResource)return true;
		return false;
	}
	
	public IPath getFullPath(Object res){
		if(res instanceof IResource){
			return ((IResource)res).getFullPath();
		}
		// Non-resources get Path.EMPTY rather than null, as in getOriginLocation and
		// getProjectRelativePath.
		return Path.EMPTY;
	}
	
	public IPath getOriginLocation(Object res){
		if(res instanceof IResource){
			// getLocation gives the local file-system path and can be null when no location can be
			// determined.
			return ((IResource)res).getLocation();
		}
		return Path.EMPTY;
	}
	
	public boolean isAccesible(Object res){
		// The argument must be an IResource; any other object ends in a ClassCastException.
		return ((IResource)res).isAccessible();
	}
	
	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#hasRMWNature(java.lang.Object)
	 */
	public boolean hasRMWNature(Object prj) {
		// Uses the same test as getRMWNature, so the two methods agree on which projects are RMW
		// projects.
		try {
			if(prj instanceof IProject
			 && ((IProject)prj).hasNature("com.garvero.eclipse.RMWNature")
			 && getProperty(prj,"RMWWorkspacePath") != null){
				return true;
			}
		} catch (CoreException e) {
			
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#setRMWNature(java.lang.Object)
	 */
	public void setRMWNature(Object prj) throws CoreException {
		// A null location puts the project back at its default location inside the workspace. The
		// RMW nature id, unless already present, is appended after the existing natures, and the new
		// description is written back in one call.
		IProjectDescription desc;
		IProject project = null;
		// Arguments that are not an IProject are ignored, and no description is written.
		if(prj instanceof IProject){
			project = (IProject)prj;
			desc = project.getDescription();
			desc.setLocation(null);

			String natures[] = desc.getNatureIds();

			// Checking first keeps the id from being listed twice on a second call; natures
			// ["a","b"] become ["a","b","com.garvero.eclipse.RMWNature"].
			if (!desc.hasNature("com.garvero.eclipse.RMWNature")) {
				String newNatures[] = new String[natures.length + 1];
				System.arraycopy(natures, 0, newNatures, 0, natures.length);
				
				newNatures[natures.length] = "com.garvero.eclipse.RMWNature";
				desc.setNatureIds(newNatures);
			}
		
			// A CoreException from setDescription is not caught and reaches the caller.
			project.setDescription(desc,null);
		}
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#checkEditorInput(org.eclipse.ui.IWorkbenchPart)
	 */
	public Object checkEditorInput(IWorkbenchPart part) {
		// Gives the file behind an editor, either a workspace IFile or the file held by an
		// RMWSystemFileEditorInput; views and other inputs give null.
		if(part instanceof IEditorPart){
			IEditorInput ei = ((IEditorPart)part).getEditorInput();
			if(ei instanceof IFileEditorInput){
				return ((IFileEditorInput)(ei)).getFile();
			}
			else if(ei instanceof RMWSystemFileEditorInput){
				return ((RMWSystemFileEditorInput)(ei)).getFile();
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getProjectRelativePath(java.lang.Object)
	 */
	public IPath getProjectRelativePath(Object obj){
		if(obj instanceof IResource){
			return ((IResource)obj).getProjectRelativePath();
		}
		else if(obj instanceof RMWSystemFile){
			return new Path(((RMWSystemFile)obj).getLocalPath());
		}
		return Path.EMPTY;
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getResourceParent(java.lang.Object)
	 */
	public Object getResourceParent(Object res){
		// Projects are tested before the general IResource case so that they report no parent,
		// although getParent would return the workspace root.
		if(res instanceof IProject){
			return null;
		}
		else if(res instanceof IResource){
			IResource resource = (IResource)res;
			return resource.getParent();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#openEditor(org.eclipse.ui.IWorkbenchPage, java.lang.Object, boolean)
	 */
	public IEditorPart openEditor(IWorkbenchPage page, Object input,
			boolean activated) throws PartInitException {
		// Workspace files open through IDE, which chooses the editor; PartInitException from this
		// branch reaches the caller.
		if(input instanceof IFile){
			return IDE.openEditor(page, (IFile)input, activated);
		}
		else if(input instanceof RMWSystemFile){
			RMWSystemFile file = (RMWSystemFile)input;
			IEditorPart editorPart = null;
			// A missing file returns null without opening anything; a failed open is logged and
			// also gives null.
			if(file.getFile() !=null && file.getFile().exists()) {
				RMWSystemFileEditorInput ei = 
					new RMWSystemFileEditorInput(file);
				String editorId =getEditorId(file.getFile());
				try{
					editorPart = page.openEditor(ei,editorId);
				}catch(PartInitException e){
					RMWEclipsePlugin.log(e);
					return null;
				}
			}
			return editorPart;
		}
		return null;
	}

	/**
	 * Asks the workbench registry for the default editor for the file's name, falling back to the
	 * plain text editor id when none is registered.
	 */
	private String getEditorId(File file){
		IEditorRegistry editorRegistry = 
			PlatformUI.getWorkbench().getEditorRegistry();
		IEditorDescriptor descriptor = 
			editorRegistry.getDefaultEditor(file.getName());
		if(descriptor!=null)
			return descriptor.getId();
		else 
			return "org.eclipse.ui.DefaultTextEditor";
	}
	
	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getResourceMembers(java.lang.Object)
	 */
	public Object[] getResourceMembers(Object res){
		try {
			if(res instanceof IContainer){
				// members() lists direct children only; a CoreException gives null, the same
				// answer as for a non-container.
				return ((IContainer)res).members();
			}
		} catch (CoreException e) {
			return null;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#isProject(java.lang.Object)
	 */
	public boolean isProject(Object res){
		return (res instanceof IProject);
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#isFolder(java.lang.Object)
	 */
	public boolean isFolder(Object res){
		return (res instanceof IFolder);
	}

	/* (non-Javadoc)
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#isFile(java.lang.Object)
	 */
	public boolean isFile(Object res){
		return (res instanceof IFile);
	}

}
