/*
 * A progress runnable links a workspace project to an RMW legacy repository. It first creates or
 * opens the project. If the .rwp file does not exist, a backend script creates a new legacy
 * workspace for it. The repository's legacy sources are then copied into the project root and
 * their recorded paths updated. Finally the repository path and folder are stored as persistent
 * project properties, the RMW nature is added, options and problems are loaded, and the model is
 * notified on the UI thread. Failures while creating the project or copying sources reach the
 * caller as InvocationTargetException, while CoreExceptions from refreshing or updating the
 * description are logged.
 */
package com.garvero.eclipse.frontend.wizards;

import com.garvero.cedarbridge.activex.backend.BackendRunner;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RntEngine;
import com.garvero.cedarbridge.repository.erd.ERDEntity;
import com.garvero.cedarbridge.repository.erd.ERDModel;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.builder.DoNotification;
import com.garvero.eclipse.builder.RMWOptionsLoader;
import com.garvero.eclipse.builder.RMWProblemCollector;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.model.RMWElement;
import com.garvero.eclipse.model.RMWElementDelta;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.IOverwriteQuery;

public class RMWNewProjectCreationOperation implements IRunnableWithProgress {

	private IResource fElementToOpen = null;
	private String rmwprojectpath, rmwfoldername, projectname; 

	private IOverwriteQuery fOverwriteQuery;

	public RMWNewProjectCreationOperation(String _rmwprojectpath, String _rmwfoldername, String _projectname, IOverwriteQuery overwriteQuery) {
		rmwprojectpath = _rmwprojectpath;
		rmwfoldername  = _rmwfoldername;
		projectname = _projectname;
		fOverwriteQuery= overwriteQuery;
	}

	/*
	 * @see IRunnableWithProgress#run(IProgressMonitor)
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		// A null monitor is replaced so every later progress call has a target.
		IProgressMonitor progress = monitor;
		if (progress == null) {
			progress = new NullProgressMonitor();
		}

		try { 
			// Declares five work units; createProject reports them one at a time, and done() in
			// the finally block closes the task even on failure.
			progress.beginTask(RMWEclipsePlugin.getResourceString("RMWNewProjectCreationOperation_run_taskmessage"), 5); //$NON-NLS-1$
			IWorkspaceRoot root = RMWEclipsePlugin.getWorkspace().getRoot();
			
			createProject(root, progress);
		} finally {
			progress.done();
		}
	}

	public IResource getElementToOpen() {
		return fElementToOpen;
	}

	/**
	 * Creates the new project resource, links it to the RMW legacy project and adds the RMW nature.
	 *
	 * @param root the workspace root.
	 * @param monitor the progress monitor to show visual progress with.
	 * 
	 * @exception InvocationTargetException if the project cannot be created or opened.
	 */
	private void createProject(IWorkspaceRoot root, IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		monitor.worked(1);

		//Create new Project
		IProject project = configNewProject(root, projectname, monitor);

		// An existing .rwp is used as is; otherwise a new legacy workspace is created beside that
		// path before the sources are copied.
		File fLegacyProject = new File(rmwprojectpath);
		if (fLegacyProject.exists() == false) {  // Create an empty RMW legacy project if none exists
			createNewLegacyProject(rmwprojectpath, monitor);				
		}
		monitor.worked(1);
		
		// An empty destination means the sources are copied to the project's root location.
		copyLegacyProjectSources(project, "", rmwprojectpath, monitor);
		monitor.worked(1);
		try {
			// Refreshes to full depth so the workspace picks up the files copied directly to disk.
			project.refreshLocal(IResource.DEPTH_INFINITE, monitor);
		} catch (CoreException e) {
			RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("RMWNewProjectCreationOperation_createProject_logmessage"), e); //$NON-NLS-1$
		}
		try {
			// These persistent properties, under the "com.garvero.eclipse" qualifier, link the
			// project to its legacy repository and folder.
			project.setPersistentProperty(new QualifiedName("com.garvero.eclipse", "RMWWorkspacePath"), rmwprojectpath);
			project.setPersistentProperty(new QualifiedName("com.garvero.eclipse", "RMWProjectName"), rmwfoldername);
			project.setPersistentProperty(new QualifiedName("com.garvero.eclipse", "RMWSynchronizeAutomatically"), "true");
		} catch (Exception e) {
		}		
		try {
			// Add RMW Project Nature
			IProjectDescription desc = project.getDescription();
			// A null location gives the project the default location inside the workspace.
			desc.setLocation(null);
			String[] natures = desc.getNatureIds();
			// The nature id is appended only when it is missing, so running this again does not
			// add it twice.
			if (!desc.hasNature("com.garvero.eclipse.RMWNature")) {
				String[] newNatures = new String[natures.length + 1];
				System.arraycopy(natures, 0, newNatures, 0, natures.length);
				newNatures[natures.length] = "com.garvero.eclipse.RMWNature";
				desc.setNatureIds(newNatures);
			}

			project.setDescription(desc, monitor);
			monitor.worked(1);
			
			RMWOptionsLoader optionloader = new RMWOptionsLoader();		
					
			optionloader.LoadRMWToEclipsOptions(project);
			RMWProblemCollector problemcollector = new RMWProblemCollector();
			problemcollector.CollectWorkspaceProblems(project, null);

			//updating model
			RMWElementDelta elementdelta = new RMWElementDelta();
			//		Construct delta
			RMWElement element = new RMWElement(project);
			elementdelta.addElement(element);
			DoNotification donotification = new DoNotification(elementdelta);
			// syncExec runs the model notification on the UI thread and blocks until it finishes.
			Display.getDefault().syncExec(donotification);

		} catch (CoreException e) {
			RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("RMWNewProjectCreationOperation_createProject_logmessage"), e);
		}

	}

	/**
	 * Configure the new project.
	 * @param root the workspace root.
	 * @param name the name of the new project.
	 * @param monitor the progress monitor to show visual progress with.
	 * @throws InvocationTargetException 
	 */
	private IProject configNewProject(IWorkspaceRoot root, String name, IProgressMonitor monitor) throws InvocationTargetException {
		IProject project;
		try {
			root.getWorkspace().getNatureDescriptors();
			project = root.getProject(name);
			// An existing project is reused, and a closed one is opened, so the later steps can
			// work on it.
			if (project.exists() == false) {
				project.create(null);
			}
			if (project.isOpen() == false) {
				project.open(null);
			}			
			
			return project;
		} catch (CoreException e) {
			// Wraps the CoreException so the failure leaves run() as InvocationTargetException.
			throw new InvocationTargetException(e);
		}
	}
	
	
	private void createNewLegacyProject(String sSrc, IProgressMonitor monitor) {
		File fSrc = new File(sSrc);
		fSrc.getName();
		// The catalog directory is the path without its extension, e.g. "/ws/RMWRepos/Demo.rwp"
		// gives "/ws/RMWRepos/Demo", and the script's error.log is written inside it.
		String sSrcCatalog = sSrc.substring(0, sSrc.lastIndexOf('.'));

		BackendRunner backendrunner = new BackendRunner();
		backendrunner.RunCreateNewWorkspaceScript(monitor, 100,  RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog + File.separator + "error.log", sSrcCatalog);
	}
	

	/**
	 * Opens the repository in the catalog directory next to the .rwp and walks every ERD entity
	 * carrying the LEGACY flag. For each object with a non-empty Source it copies the file into
	 * the destination, keeps the timestamp and records the copy's path as OriginalSource. Any
	 * failure, including one from the repository, is rethrown as InvocationTargetException.
	 */
	private void copyLegacyProjectSources(IProject project, String sDest, String sSrc, IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			IPath pathDest = null;			
			if (sDest == null || sDest.length() == 0) {
				pathDest = project.getLocation().makeAbsolute();
			} else {
				IFolder folder = project.getFolder(sDest);
				if (!folder.exists()) {
					folder.create(true, true, null);
				}
				pathDest = folder.getLocation().makeAbsolute();
			}
			String sSrcCatalog = sSrc.substring(0, sSrc.lastIndexOf('.'));
			RntEngine r = RntEngine.getRntEngine();
			Repository rep = null;
			try {		
				try {
				rep = r.openRepository(sSrcCatalog + File.separator);
				r.setRepository(rep);
				ERDModel erd = rep.getERDModel();
				for (int i = 0; i < erd.getEntities().values().toArray().length; ++i) {
					ERDEntity ee = (ERDEntity) erd.getEntities().values().toArray()[i];
					// The entity's flags are tested bitwise against the model's LEGACY flag value,
					// so entities carrying other flags alongside it also match.
					if ((ee.getFlags() & erd.getEntityFlag("LEGACY")) != 0) {
						Query q = rep.PrepareCollection(ee.getName(), "");
						try {
						while (!q.EOF()) {
							IRntObject obj = q.getObject();
							String strfrom = obj.getStringAttr("Source");
							// Objects without a Source attribute are skipped, with no file copied
							// and no OriginalSource written.
							if (!"".equals(strfrom)) {
								strfrom = sSrcCatalog + File.separator + strfrom;						
								// The relative Source is resolved against both roots, e.g. Source
								// "src/a.x" copies "/ws/RMWRepos/Demo/src/a.x" to
								// "<project>/src/a.x".
								String strto = pathDest.toOSString() + File.separator + obj.getStringAttr("Source");
								RMWUtil.copyFile(strfrom, strto);
								File ff = new File(strfrom);
								File ft = new File(strto);
								// The copy takes the original's modification time, so both files
								// show the same time.
								ft.setLastModified(ff.lastModified());	
								// Each object is edited, posted and closed in turn to store the
								// new OriginalSource path.
								obj.Edit();
								obj.setStringAttr("OriginalSource", strto);	
								obj.Post();
								obj.Close();
							}
							q.MoveNext();
						}
						} finally {
							// Each entity's query is closed even if a copy or edit throws.
							q.Close();
						}
					}
				}			
				} finally {
					// The engine is reset before the repository is closed, keeping the same order
					// as when they were set up.
					if (rep != null) {
						r.resetRepository();
						rep.Close();
					}
				}
			} 
			catch (Exception e) { throw new InvocationTargetException(e); }
		} catch (CoreException e) {
			throw new InvocationTargetException(e);
		}
	}
		
}
