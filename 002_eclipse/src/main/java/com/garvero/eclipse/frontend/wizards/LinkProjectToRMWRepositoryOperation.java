/*
 * Links an existing workbench project to a legacy RMW repository as a progress-reporting
 * operation. run starts a four-unit task and calls ExportProject. ExportProject opens the named
 * project and stops if it already has the RMW nature. It creates the legacy workspace with a
 * backend script when the project file is missing, and resolves an empty folder name from the
 * repository. It then stores the path and folder name as project properties, adds the nature,
 * schedules a delta build for IProject instances and sends an element-delta notification on the UI
 * thread.
 */
package com.garvero.eclipse.frontend.wizards;

import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RntEngine;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.builder.DeltaBuilder;
import com.garvero.eclipse.builder.DoNotification;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.RMWElement;
import com.garvero.eclipse.model.RMWElementDelta;
import com.garvero.eclipse.model.RMWModel;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.dialogs.IOverwriteQuery;

/**
 * Operation that links a project to a legacy RMW repository.
 */
public class LinkProjectToRMWRepositoryOperation implements IRunnableWithProgress {
	/**
	 * Path to the legacy project file; the part before its last '.' serves as the catalog
	 * directory, e.g. /data/ws.rmw gives /data/ws.
	 */
	private String rmwprojectpath;
	/**
	 * Folder name inside the repository; when null or empty, RegisterProjectSourcesToRMWProject
	 * fills it in before it is stored.
	 */
	private String rmwfoldername;
	private String projectname;
	private IOverwriteQuery fOverwriteQuery;
	/**
	 * Creates an instance of this class.
	 */
	public LinkProjectToRMWRepositoryOperation(String _rmwprojectpath,String _rmwfoldername,String _projectname, IOverwriteQuery overwriteQuery) {
		super();
		rmwprojectpath = _rmwprojectpath;
		rmwfoldername = _rmwfoldername;
		projectname = _projectname;
		fOverwriteQuery = overwriteQuery;
	}
	/**
	 * @see IRunnableWithProgress#run(IProgressMonitor)
	 */
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException 
	{
		IProgressMonitor localmonitor = monitor;
		// A null monitor is replaced so the progress calls below need no null checks.
		if (localmonitor == null) localmonitor = new NullProgressMonitor();
		try
		{
			// Declares four units; ExportProject reports one after each finished step. The finally
			// block ends the task even when an exception leaves ExportProject.
			localmonitor.beginTask(RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryOperation_Run_monitor_msg"), 4);
			ExportProject(localmonitor);
		} finally {
			localmonitor.done();
		}
	}
	//Checks for existence of the RMW nature
	private boolean ProjectInUse(Object project)
	{
		// True when the project's provider reports the RMW nature already set, meaning the project
		// is already linked.
		IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(project);
		if (provider.hasRMWNature(project))
		{		         
				return true;
		}
		return false;
	}
	private void ExportProject(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException{
		Object project = configNewProject(projectname);
		// configNewProject returns null when opening fails; wrapping the error in
		// InvocationTargetException lets the calling wizard report the cause.
		if (project == null)
			throw new InvocationTargetException(new IllegalStateException("Project " + projectname + " could not be opened"));
		IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(project);
		// 1. if project is already linked to RMW, log it and stop.
		if (ProjectInUse(project)){
			RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryOperation_ExportProject_log_PrjInUse_msg"));
			// Returns normally, so the caller treats an already linked project as a finished run.
			return;
		}
		// 2. create the legacy RMW project if the specified file does not exist yet.
		java.io.File fLegacyProject = new java.io.File(rmwprojectpath);
		if (!fLegacyProject.exists())
		{
			// Runs the backend script that creates the workspace in the catalog directory derived
			// from this path.
			createNewLegacyProject(rmwprojectpath,monitor);
		}
		monitor.worked(1);
		// 3. resolve the RMW folder name from the repository
		RegisterProjectSourcesToRMWProject(project, rmwprojectpath,monitor);	
		monitor.worked(1);
		if ((rmwfoldername == null) || (rmwfoldername.length() == 0))
			throw new InvocationTargetException(new IllegalStateException("RMW folder name could not be resolved from " + rmwprojectpath));
		// 4. set persistent property to link project with new rmw
		provider.setProperty(project, "RMWWorkspacePath", rmwprojectpath);
		provider.setProperty(project, "RMWProjectName", rmwfoldername);
		try
		{
			// A CoreException from setting the nature or from the steps after it is logged, not
			// rethrown, so the run still ends normally.
			provider.setRMWNature(project);
			//Schedule a delta build for the project.
			if (project instanceof IProject)
			{
				provider.setProperty(project, "RMWSynchronizeAutomatically", "true");
				// Automatic synchronization and the delta build apply only when the provider's
				// project is an Eclipse IProject.
				DeltaBuilder db = new DeltaBuilder(null,(IProject)project,true);		
				db.schedule();
			}	
			RMWElementDelta elementdelta = new RMWElementDelta();
			RMWElement Element = new RMWElement(project);
			elementdelta.addElement(Element);
			DoNotification donotification = new DoNotification(elementdelta);
			// syncExec runs the notification on the UI thread and waits for it before progress is
			// reported.
			org.eclipse.swt.widgets.Display.getDefault().syncExec(donotification);			
			monitor.worked(1);
		}
		catch (CoreException e)
		{
			RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryOperation_ExportProject_log_Exept_msg"), e);
		}
	}
	/**
	 *  Returns the named project, opening it if it is closed.
	 */
	private Object configNewProject(String name)
	{ 
		try
		{		
			Object project = RMWModel.getRMWModel().getProject(name);
			// A closed project is opened with no monitor; a CoreException there makes this method
			// return null.
			if (project instanceof IProject) 
				if (!((IProject)project).isOpen()) ((IProject)project).open(null);
			return project;
		}
		catch (CoreException e)
		{
			return null;
		}
	}
	private void createNewLegacyProject(String sSrc,IProgressMonitor monitor)
	{		
		java.io.File fSrc = new java.io.File(sSrc);
		String sSrcName = fSrc.getName();
		// Catalog is the path up to its last '.', e.g. /data/ws.rmw gives /data/ws, with the log
		// at /data/ws/error.log; a path with no '.' makes substring throw.
		String sSrcCatalog = sSrc.substring(0, sSrc.lastIndexOf('.'));
		com.garvero.cedarbridge.activex.backend.BackendRunner bacendrunner = new com.garvero.cedarbridge.activex.backend.BackendRunner();
		bacendrunner.RunCreateNewWorkspaceScript(monitor,100,RMWEclipsePlugin.getDefault().getRMWPath(),sSrcCatalog+File.separator + "error.log",sSrcCatalog);
	}
	/**
	 * Walks a directory tree: for each directory it runs the register script with pattern '*' and
	 * the current folder name, then recurses into the children. Plain files do nothing, and script
	 * errors are ignored.
	 */
	private void RegisterFromDirectory(Repository rep, java.io.File fSrcPath, String RMWWorkspacePath,IProgressMonitor monitor)
	{		
		if (fSrcPath.isDirectory())
		{
			try
			{
				com.garvero.cedarbridge.activex.backend.BackendRunner bacendrunner = new com.garvero.cedarbridge.activex.backend.BackendRunner();
				bacendrunner.RunRegisterScript(monitor,100,RMWEclipsePlugin.getDefault().getRMWPath(),RMWWorkspacePath+File.separator + "error.log",RMWWorkspacePath,rmwfoldername,"*",fSrcPath.getAbsolutePath());
			}
			catch (Exception e)
			{
			}
			java.io.File[] ffSrc = fSrcPath.listFiles();
			if (ffSrc != null)
			{
				for (int i = 0;i < ffSrc.length;i++)
				{
					String s = ffSrc[i].getAbsolutePath().toString();
					RegisterFromDirectory(rep,ffSrc[i],RMWWorkspacePath,monitor);
				}
				return;
			}
		}
	}
	private void RegisterProjectSourcesToRMWProject(Object project, String RMWWorkspacePath,IProgressMonitor monitor)
	{
		String sSrcCatalog = RMWWorkspacePath.substring(0, RMWWorkspacePath.lastIndexOf('.'));
		RntEngine r = RntEngine.getRntEngine();
		Repository rep = null;			
		try {
			// Opens the repository at the catalog directory with a trailing separator and makes it
			// current on the engine.
			rep = r.openRepository(sSrcCatalog+File.separator);			
			r.setRepository(rep);					
			// look up the folder name in the repository
		if ((rmwfoldername == null) || (rmwfoldername.length() == 0)) {
			try {
					File f = new File(RMWWorkspacePath);
					String deffoldername = f.getName();
					// The default lookup key is the project file's full name, e.g. ws.rmw; if the
					// lookup fails, the caught exception leaves the folder name empty.
					IRntObject o = rep.FindObject("Folder", deffoldername);
					rmwfoldername = o.getStringAttr("Name");
				} catch (Exception e) {
				}
			}
			// Reset and close run only when opening succeeded; an exception before them skips
			// both.
			r.resetRepository();
			rep.Close();
		}
		catch (Exception e)
		{

		} 
	}
}
