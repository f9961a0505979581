/*
 * Dispatches the Synchronize, VerifyAll, Link and UnLink popup actions by action id against one
 * selected project. selectionChanged must run first: it records the selection and the project, and
 * enables or disables each action depending on whether ProjectInUse reports the project as linked.
 * Synchronize asks SyncDialog for a mode, then runs a cleaner job and a DeltaBuilder job under a
 * progress dialog. VerifyAll only schedules a job, and Link opens the link wizard. UnLink removes
 * the nature and the stored properties, then notifies listeners through DoNotification on the UI
 * thread.
 */
package com.garvero.eclipse.frontend.popup.actions;

import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.builder.DeltaBuilder;
import com.garvero.eclipse.builder.DoNotification;
import com.garvero.eclipse.builder.RMWProblemCollector;
import com.garvero.eclipse.builder.SyncronizeCleaner;
import com.garvero.eclipse.builder.VerifyAll;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.frontend.wizards.LinkProjectToRMWRepositoryWizard;
import com.garvero.eclipse.model.RMWElement;
import com.garvero.eclipse.model.RMWElementDelta;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;

public class RMWPopupAction implements IObjectActionDelegate {

	/**
	 * Set only when the selection is exactly one IProject, otherwise null; run uses it without a
	 * null check and relies on the enablement set in selectionChanged.
	 */
	IProject selproject;
	IStructuredSelection _selection;
	/**
	 * True when the last Synchronize dialog chose comparison by contents; it is passed to
	 * DeltaBuilder.
	 */
	boolean bycontents = true;
	
	public RMWPopupAction() {
		super();
	}

	/**
	 * @see IObjectActionDelegate#setActivePart(IAction, IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	/**
	 * @see IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		if(action.getId().equalsIgnoreCase("Synchronize")){
			SyncDialog dialog = new SyncDialog(this, RMWUtil.getShell());
			// Cancelling the dialog ends the action before any job is started.
			if (dialog.open() == SyncDialog.CANCEL){
				return;
			}
			bycontents = (dialog.getSyncType() == SyncDialog.BY_CONTENTS);
			// A final local is needed so the anonymous runnable can capture the project.
			final IProject project = selproject;
			IRunnableWithProgress op = new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						monitor.beginTask(RMWEclipsePlugin.getResourceString("RMWPopupAction_Action_Synchronize_beginTask"), 100);
						project.clearHistory(monitor);
						if (monitor.isCanceled()){
						    return;
						}
						// join blocks the worker thread until the cleaner job finishes, so
						// DeltaBuilder starts only after cleanup; DeltaBuilder itself is only
						// scheduled, not awaited, so the progress dialog can close while it still
						// runs.
						SyncronizeCleaner sb = new SyncronizeCleaner(project);
						sb.schedule();
						sb.join();
						if(project instanceof IProject){
									DeltaBuilder db = new DeltaBuilder(null, project, bycontents);
									db.schedule();
						}
						monitor.done();
					} catch (Exception e) {
						// Wrapping is how IRunnableWithProgress reports failures; the catch below
						// unwraps it.
						throw new InvocationTargetException(e);
					}
				}
			};
			try {
				ProgressMonitorDialog pmd = new ProgressMonitorDialog(RMWUtil.getShell());
				// fork=true runs the operation off the UI thread, and cancelable=true lets the
				// monitor's cancel flag be set.
				pmd.run(true, true, op);
			} catch (Exception e) {
				// The wrapped cause carries the real message; a bare InvocationTargetException or
				// other exception is shown as is.
				Throwable cause = (e instanceof InvocationTargetException && e.getCause() != null) ? e.getCause() : e;
				MessageDialog.openError(RMWUtil.getShell(), action.getText(), cause.getMessage());
				return;
			}
		}else if (action.getId().equalsIgnoreCase("VerifyAll")){
			VerifyAll vb = new VerifyAll(selproject);
			// Runs as a background job; no result or error is reported here.
			vb.schedule();
		}else if (action.getId().equalsIgnoreCase("Link")){
			LinkProjectToRMWRepositoryWizard LinkWizard = new LinkProjectToRMWRepositoryWizard();
			// The wizard gets the structured selection captured in selectionChanged, not just the
			// project.
			LinkWizard.init(PlatformUI.getWorkbench(), _selection);
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), LinkWizard);
			dialog.open();
		}else if(action.getId().equalsIgnoreCase("UnLink")){
			try{
				String RMWWorkspacePath = "";
				int j=0;
				try{
					// The stored path locates the linked workspace; a CoreException leaves it as
					// the empty string.
					RMWWorkspacePath = selproject.getPersistentProperty(new QualifiedName("com.garvero.eclipse", "RMWWorkspacePath"));
				} catch (CoreException ce) {
					RMWWorkspacePath = "";
				}
				// Keeps the text before the last dot, e.g. "a.b.c" becomes "a.b"; this is the
				// catalog passed to marker cleanup.
				String sSrcCatalog = RMWWorkspacePath.substring(0, RMWWorkspacePath.lastIndexOf('.'));
				RMWProblemCollector problemcollector = new RMWProblemCollector();
				problemcollector.CleanUpMarkers(RMWEclipsePlugin.getWorkspace().getRoot(),selproject,sSrcCatalog,null,selproject.getLocation().toFile());				
				IProjectDescription desc = selproject.getDescription();
				// A null location in a project description means the default workspace location.
				desc.setLocation(null);
				String[] natures= desc.getNatureIds();
				boolean bfound=false;
				for (int i = 0; i < natures.length; ++i) {
					if (natures[i].equals("com.garvero.eclipse.RMWNature")) {
						bfound=true;					
						break;
					}
				}
				// Shrinks by one only when the nature was found, e.g. [javanature, RMWNature]
				// becomes [javanature]; j then fills it in order.
				String[] newNatures=new String[(bfound)?natures.length-1:natures.length];
				for (int i = 0; i < natures.length; ++i) 
					if (!natures[i].equals("com.garvero.eclipse.RMWNature"))
					{
						newNatures[j]=natures[i];
						j++;
					}
				desc.setNatureIds(newNatures);
				selproject.setDescription(desc,null);
				// Clearing these properties makes ProjectInUse return false, so later selections
				// enable Link again and disable the other actions.
				selproject.setPersistentProperty(new QualifiedName("com.garvero.eclipse", "RMWWorkspacePath"), null);
				selproject.setPersistentProperty(new QualifiedName("com.garvero.eclipse", "RMWProjectName"), null);				
				selproject.setPersistentProperty(new QualifiedName("com.garvero.eclipse", "RMWSynchronizeAutomatically"), null);
				selproject.refreshLocal(IProject.DEPTH_INFINITE, null);
		   		RMWElementDelta elementdelta = new RMWElementDelta();
		   		RMWElement Element = new RMWElement(selproject);				
				elementdelta.addElement(Element);
				DoNotification donotification = new DoNotification(elementdelta);
				// syncExec runs the notification on the UI thread and waits for it to finish.
				Display.getDefault().syncExec(donotification);
			}catch (Exception e){
				MessageDialog.openError(RMWUtil.getShell(), action.getText(), e.getMessage());
				return;
			}
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Resetting first means a selection that is not a single project leaves selproject null
		// and leaves every action's enabled state unchanged.
		selproject=null;
		if (selection instanceof IStructuredSelection){
			_selection = (IStructuredSelection) selection;
			if(_selection.size() == 1){
		    	Iterator iter = _selection.iterator( ); 
		    	Object obj = iter.next( );
				if (obj instanceof IProject){
			      	selproject = (IProject) obj;
			       	// Synchronize, VerifyAll and UnLink need a linked project, while Link needs an
			       	// unlinked one.
			       	if (action.getId().equalsIgnoreCase("Synchronize")){
								if (!ProjectInUse(selproject)){
									action.setEnabled(false);
								}else {
									action.setEnabled(true);
								}
					}else if (action.getId().equalsIgnoreCase("VerifyAll")){
								if (!ProjectInUse(selproject)){
									action.setEnabled(false);
								}else {
									action.setEnabled(true);
								}
					}else if (action.getId().equalsIgnoreCase("Link")){
								if (ProjectInUse(selproject)){
									action.setEnabled(false);
								}else {
									action.setEnabled(true);
								}
					}else if (action.getId().equalsIgnoreCase("UnLink")){
								if (!ProjectInUse(selproject)){
									action.setEnabled(false);
								}else {
									action.setEnabled(true);
								}
					}
				}
			}
		}
	}

	/**
	 * Returns true only if the project has the RMW nature and also has a stored workspace path.
	 * Any CoreException, such as one from hasNature on a closed project, counts as not in use.
	 */
	private boolean ProjectInUse(IProject project){
			try{
				if ((project.hasNature("com.garvero.eclipse.RMWNature")) && (project.getPersistentProperty(new QualifiedName("com.garvero.eclipse","RMWWorkspacePath"))!=null)){
					return true;
				}else {
					return false;
				}
			} catch (CoreException ce) {
				return false;
			}
	}
}
