/*
 * Adapts z/OS logical projects, folders and files to the generic IProjectInfoProvider contract, so
 * shared plug-in code can work with plain Object handles. Each method first tests the argument's
 * type and answers null, false or Path.EMPTY for anything it cannot handle. Nature checks climb
 * from any member to its project and then test the z/OS nature ID. The project list keeps only
 * z/OS projects whose remote system is connected. Editor opening either asks the IBM opener and
 * then finds the resulting editor on the active page, or opens an existing local system file in a
 * workbench editor.
 */
package com.garvero.zosbridge.model;

import com.ibm.ftt.projects.core.logical.ILogicalContainer;
import com.ibm.ftt.projects.core.logical.ILogicalFile;
import com.ibm.ftt.projects.core.logical.ILogicalProject;
import com.ibm.ftt.projects.core.logical.ILogicalResource;
import com.ibm.ftt.projects.core.logical.LogicalProjectRegistry;
import com.ibm.ftt.projects.core.logical.LogicalPropertyManager;
import com.ibm.ftt.projects.zos.zoslogical.LZOSProject;
import com.ibm.ftt.ui.actions.core.EditorOpener;
import com.ibm.ftt.ui.os390editors.api.IOS390Editor;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.RMWSystemFile;
import com.garvero.eclipse.model.RMWSystemFileEditorInput;
import com.garvero.eclipse.nature.RMWNature;
import com.garvero.zosbridge.nature.RMWzOSNature;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Holds no fields, so each call depends only on its arguments and the shared IBM registries.
 */
public class RMWzOSModel implements IProjectInfoProvider {



	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getRMWNature(java.lang.Object)
	 */
	public RMWNature getRMWNature(Object proj) {

		ILogicalResource logicalResource = null;
		Object obj = null;

		// An argument that is not a logical resource gives null at once.
		if (proj instanceof ILogicalResource)
			logicalResource = (ILogicalResource) proj;
		else
			return null;

		// Climbs from a file or folder to its owning project, so a nature can be looked up from
		// any member; if the top is reached without finding a project, obj stays null and the
		// result is null.
		while (logicalResource != null) {

			if (logicalResource instanceof ILogicalProject) {

				obj = logicalResource;
				break;
			}

			logicalResource = logicalResource.getLogicalParent();

		}

		if (obj != null) {

			try {
				// A new RMWNature bound to this provider is built on each call, and only for
				// projects carrying the z/OS nature ID; a CoreException from the check gives null
				// instead of propagating.
				if (((ILogicalProject) obj).hasNature(RMWzOSNature.ID))
					return new RMWNature(obj, this);
			} catch (CoreException e) {
				return null;
			}
		}

		return null;
	}

	public String getProjectName(Object proj) {

		if (proj == null)
			return null;

		if (proj instanceof ILogicalProject)
			return ((ILogicalProject) proj).getName();

		// Recurses through logical parents; a chain that ends without reaching a project ends at a
		// null parent and so yields null.
		if (proj instanceof ILogicalResource)
			return getProjectName(((ILogicalResource) proj).getLogicalParent());

		return null;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getProject(java.lang.String)
	 */
	public Object getProject(String projectName) {

		ILogicalProject prj = null;

		if (projectName == null)
			return null;

		// Name lookup in the shared logical project registry; its result is returned as is.
		prj = LogicalProjectRegistry.projectRegistryInstance.find(projectName);

		return prj;

	}

	public Object getFile(Object project, String file) {

		if (project instanceof ILogicalProject)
			return (ILogicalFile) ((ILogicalProject) project).findMember(new Path(file));
		return null;
	}

	/**
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getAllEclipseProjects()
	 */
	public Vector getAllEclipseProjects() {

		Object[] projects;

		projects = LogicalProjectRegistry.projectRegistryInstance.getProjects();
		// Starts with capacity five and grows five slots at a time.
		Vector cols = new Vector(5, 5);

		for (int i = 0; i < projects.length; i++) {
			ILogicalProject project = (ILogicalProject) projects[i];
			// Only z/OS projects qualify, and of those only ones whose system is connected at call
			// time, so the list changes as connections come and go.
			if (!(project instanceof LZOSProject))
				continue;

			if (isSystemConnected(project))
				cols.addElement(project);

		}
		return cols;
	}

	private boolean isSystemConnected(ILogicalProject project) {
		
		// Projects that are not z/OS projects count as not connected.
		boolean retVal = false;
		if (project instanceof LZOSProject) {
			LZOSProject zosProject = (LZOSProject) project;
			retVal = zosProject.getSystem().isConnected();
		}
		return retVal;
	}

	/**
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getResourceContent(java.lang.Object)
	 */
	public InputStream getResourceContent(Object resource) {

		InputStream is = null;
		if (resource instanceof ILogicalFile) {
			ILogicalFile file = (ILogicalFile) resource;
			// Content is read through the logical file; any other argument yields null.
			return file.getContents();
		}
		return is;
	}

	/**
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getResourceName(java.lang.Object)
	 */
	public String getResourceName(Object resource) {

		if (resource instanceof ILogicalResource)
			return ((ILogicalResource) resource).getName();

		return null;
	}

	/**
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getFileExtension(java.lang.Object)
	 */
	public String getFileExtension(Object resource) {

		if (resource instanceof ILogicalFile)
			return ((ILogicalFile) resource).getFileExtension();

		return null;
	}

	/**
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getProviderType()
	 */
	public int getProviderType() {

		// The constant is inherited from the implemented interface, since this class declares no
		// fields.
		return rmwzosProvider;
	}

	/**
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getProperty(java.lang.Object,
	 *      java.lang.String)
	 */
	public String getProperty(Object project, String propertyName) {

		if (project instanceof ILogicalProject)
			return LogicalPropertyManager.getManager().getPropertyOrOverride(
				(ILogicalProject) project, propertyName);

		return null;
	}

	/**
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#setProperty(java.lang.Object,
	 *      java.lang.String, java.lang.String)
	 */
	public void setProperty(Object project, String propertyName, String propertyValue) {

		if (project instanceof ILogicalProject)
			LogicalPropertyManager.getManager().setPersistentProperty(
				(ILogicalProject) project, propertyName, propertyValue);

	}

	/**
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#checkResourceType(java.lang.Object)
	 */
	public boolean checkResourceType(Object resource) {

		if (resource instanceof ILogicalResource)
			return true;

		return false;
	}

	/**
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getFullPath(java.lang.Object)
	 */
	public IPath getFullPath(Object res) {

		if (res instanceof ILogicalResource)
			return ((ILogicalResource) res).getFullPath();

		// Foreign objects get the empty path rather than null.
		return Path.EMPTY;
	}

	/**
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#getOriginLocation(java.lang.Object)
	 */
	public IPath getOriginLocation(Object proj) {

		if (proj instanceof ILogicalProject) {

			// For workspace path P and name N this gives P/N/Temp.
			RMWNature nat = getRMWNature((ILogicalProject) proj);
			// Only projects with the z/OS nature get a location; other projects and other objects
			// get Path.EMPTY.
			if (nat != null)
				return new Path(nat.getRMWWorkspacePath() + File.separator //$NON-NLS-1$
					+ nat.getRMWWorkspaceName() + File.separator + "Temp"); //$NON-NLS-1$
		}

		return Path.EMPTY;
	}

	/**
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#isAccesible(java.lang.Object)
	 */
	public boolean isAccesible(Object proj) {

		// A project is accessible only while its system is connected; any other object, null
		// included, counts as accessible.
		if (proj instanceof ILogicalProject) {

			if(isSystemConnected((ILogicalProject) proj))
				return true;
			
			return false;

		}
		return true;

	}

	/**
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#hasRMWNature(java.lang.Object)
	 */
	public boolean hasRMWNature(Object proj) {

		try {
			if (proj instanceof ILogicalProject) {
				// Tests only the object itself and does not walk up parents, so a folder or file
				// never counts as having the nature.
				if (((ILogicalProject) proj).hasNature(RMWzOSNature.ID))
					return true;
			}
			return false;
		} catch (CoreException e) {
			return false;
		}
	}

	/**
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#setRMWNature(java.lang.Object)
	 */
	public void setRMWNature(Object proj) throws CoreException {

		// Non-project arguments are ignored; a CoreException from adding the nature reaches the
		// caller.
		if (proj instanceof ILogicalProject)
			((ILogicalProject) proj).addNatureId(RMWzOSNature.ID);
	}

	/**
	 * @see com.garvero.eclipse.model.IProjectInfoProvider#checkEditorInput(org.eclipse.ui.IWorkbenchPart)
	 */
	public Object checkEditorInput(IWorkbenchPart part) {

		if (part instanceof IOS390Editor) {

			IOS390Editor editor = (IOS390Editor) part;
			// Only z/OS editors whose resource is a logical file match; openEditor relies on this
			// to recognise the editor it just opened.
			if (editor.getFileResource() instanceof ILogicalFile)
				return (ILogicalFile) editor.getFileResource();
			else
				return null;

		} else
			return null;
	}

	public IPath getProjectRelativePath(Object resource) {

		// Logical resources answer with their full path, system files with their local path, and
		// anything else with the empty path.
		if (resource instanceof ILogicalResource)
			return ((ILogicalResource) resource).getFullPath();
		if (resource instanceof RMWSystemFile)
			return new Path(((RMWSystemFile) resource).getLocalPath());

		return Path.EMPTY;

	}

	public Object getResourceParent(Object res) {

		// Projects are treated as roots and give null.
		if (res instanceof ILogicalProject)
			return null;
		else if (res instanceof ILogicalResource) {

			ILogicalResource resource = (ILogicalResource) res;
			return resource.getLogicalParent();
		}
		return null;

	}

	public IEditorPart openEditor(IWorkbenchPage page, Object input, boolean activate) throws PartInitException {

		if (input instanceof ILogicalFile) {

			// The opener does not return the editor part, so the part is found afterwards by
			// scanning the editors of the active page.
			EditorOpener.getInstance().open((ILogicalFile) input);
			
			// Find the editor that was just opened for this file
			IEditorPart editorpart = null;
			IWorkbenchPage p = RMWEclipsePlugin.getActivePage();
			if (p != null)
			{
				IEditorReference [] editors = p.getEditorReferences();
				for (int i = 0; i < editors.length; i++)
				{
					// getEditor(false) does not restore editors that are not yet created, so such
					// entries give null and checkEditorInput skips them.
					editorpart = editors[i].getEditor(false);
					Object editorfile = checkEditorInput(editorpart);
					// The first editor whose logical file equals the input is returned; if none
					// matches, the loop leaves null and null is returned.
					if (editorfile != null && editorfile.equals(input))
						return editorpart;
					else
						editorpart = null;
				}
				
				return editorpart;
			}
			else
				return editorpart;

		} else if (input instanceof RMWSystemFile) {

			RMWSystemFile file = (RMWSystemFile) input;
			// A system file opens only when it is backed by an existing local file. An open
			// failure is logged and gives null rather than propagating.
			if (file.getFile() != null && file.getFile().exists()) {
				// Wraps the system file so the workbench can open it, under the editor id chosen
				// by getEditorId.
				IEditorInput ei = new RMWSystemFileEditorInput(file);
				String editorId = getEditorId(file.getFile());
				
					try {
						return page.openEditor(ei, editorId);
					} catch (PartInitException e) {
						RMWEclipsePlugin.log(e);
					}			
			}
			return null;
			
		} else {
			return null;
		}
	}

	// Always resolves to the default text editor
	private String getEditorId(File file) {
		
		IEditorRegistry editorRegistry = PlatformUI.getWorkbench().getEditorRegistry();
		
		// Looks up the default editor for the file by its name only.
		IEditorDescriptor descriptor = editorRegistry.getDefaultEditor(file.getName());
		
		if (descriptor != null)
			descriptor.getId();
	
		return "org.eclipse.ui.DefaultTextEditor";
		
	}

	/**
	 * Only containers list members; files and foreign objects give null, not an empty array.
	 */
	public Object[] getResourceMembers(Object res) {

		if (res instanceof ILogicalContainer)
			return ((ILogicalContainer) res).members();
		else
			return null;

	}

	public boolean isProject(Object res) {

		return (res instanceof ILogicalProject) ? true : false;
	}

	public boolean isFolder(Object res) {

		// Folders are containers that are not projects, so no object is both a project and a
		// folder.
		return ((res instanceof ILogicalContainer) && !(res instanceof ILogicalProject)) ? true : false;
	}

	public boolean isFile(Object res) {

		return (res instanceof ILogicalFile) ? true : false;
	}
}
