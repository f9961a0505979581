/*
 * Runs a one-page new-project wizard: init stores the workbench selection, addPages builds the
 * page from it, and performFinish reads the project name, repository path and folder name from the
 * page and runs a RMWNewProjectCreationOperation wrapped in a workspace-modifying operation. The
 * run blocks in the UI thread and can be cancelled. Failures are shown in an error dialog and
 * logged. Overwrite questions raised by the operation are answered by the user through a Yes / No
 * / Yes to All / Cancel dialog.
 */
package com.garvero.eclipse.frontend.wizards;

import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWMessages;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.actions.WorkspaceModifyDelegatingOperation;
import org.eclipse.ui.dialogs.IOverwriteQuery;

public class RMWNewProjectWizard extends Wizard implements INewWizard {
	private RMWNewProjectWizardPage page;
	private ISelection selection;

	/**
	 * Constructor for RMWNewProjectWizard.
	 */
	public RMWNewProjectWizard() {
		super();
		setDialogSettings(RMWEclipsePlugin.getDefault().getDialogSettings());
		setWindowTitle(RMWEclipsePlugin.getResourceString("RMWNewProjectWizard_RMWNewProjectWizard_WindowTitle"));
		// Makes the container show a progress monitor while performFinish runs the operation.
		setNeedsProgressMonitor(true);
	}
	
	/**
	 * Adding the page to the wizard.
	 */

	public void addPages() {
		// selection is whatever init stored and stays null if init was not called first.
		page = new RMWNewProjectWizardPage(selection);
		addPage(page);
	}

	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. We will create an operation and run it
	 * using wizard as execution context.
	 */
	public boolean performFinish() {
		IRunnableWithProgress workspaceOp = null;
		RMWNewProjectCreationOperation creationOperation = null;
		creationOperation = new RMWNewProjectCreationOperation(page.getLegacyRMWProjectPath(), page.getLagacyRMWFolderName(), page.getProjectName(), new ImportOverwriteQuery());
		workspaceOp = new WorkspaceModifyDelegatingOperation(creationOperation);
		try {
			// fork=false runs the operation in the UI thread and cancelable=true lets the user
			// stop it; both failure paths return false, which keeps the wizard open.
			getContainer().run(false, true, workspaceOp);
		} catch (InvocationTargetException e) {
			// Unwraps the exception raised inside the operation so its own status or message is
			// what the user sees.
			handleException(e.getTargetException());
			return false;
		} catch (InterruptedException e) {
			return false;
		}

		IResource res = null;

		if (creationOperation != null) {
			res = creationOperation.getElementToOpen();
		}
		
		return true;
	}
	
	/**
	 * Handle the exception
	 */
	private void handleException(Throwable target) {
		String title = RMWEclipsePlugin.getResourceString("RMWNewProjectWizard_handleException_title"); //$NON-NLS-1$
		String message = RMWEclipsePlugin.getResourceString("RMWNewProjectWizard_handleException_message"); //$NON-NLS-1$

		if (target instanceof CoreException) {
			IStatus status = ((CoreException) target).getStatus();
			ErrorDialog.openError(getShell(), title, message, status);
			RMWEclipsePlugin.log(status);
		} 
		
		else {
			MessageDialog.openError(getShell(), title, target.getMessage());
			RMWEclipsePlugin.log(target);
		}
	}
	
	/**
	 * Answers the operation's per-file overwrite question by asking the user, translating the
	 * pressed button index into the codes the operation expects.
	 */
	private class ImportOverwriteQuery implements IOverwriteQuery {

		ImportOverwriteQuery() {
		}

		public String queryOverwrite(String file) {
			String[] returnCodes = { "YES", "NO", "ALL", "CANCEL" };
			int returnVal = openDialog(file);
			// Button order matches returnCodes, so index 2 ("Yes to All") gives "ALL"; a negative
			// result maps to "CANCEL".
			return returnVal < 0 ? "CANCEL" : returnCodes[returnVal];
		}

		private int openDialog(String file) {
			// Starts at 1, which queryOverwrite maps to "NO" if the runnable never sets it.
			final int[] result = { 1 };
			// The dialog runs on the UI thread; its choice is passed back through the array.
			RMWNewProjectWizard.this.getShell().getDisplay().syncExec(new Runnable() {
				public void run() {
					String title = RMWEclipsePlugin.getResourceString("RMWNewProjectWizard_openDialog_run_title"); //$NON-NLS-1$
					String msg = RMWMessages.getFormattedString(RMWEclipsePlugin.getResourceString("RMWNewProjectWizard_openDialog_run_msg"), file); //$NON-NLS-1$

					String[] options = new String[] { IDialogConstants.YES_LABEL,
							IDialogConstants.NO_LABEL, IDialogConstants.YES_TO_ALL_LABEL,
							IDialogConstants.CANCEL_LABEL };
					// The last argument makes Yes, index 0, the default button.
					MessageDialog dialog = new MessageDialog(RMWNewProjectWizard.this.getShell(),
							title, null, msg, MessageDialog.QUESTION, options, 0);
					result[0] = dialog.open();
				}
			});
			return result[0];
		}
	}

	/**
	 * Throw an exception
	 */
	private void throwCoreException(String message) throws CoreException {
		IStatus status = new Status(IStatus.ERROR, "RMWEclipse", IStatus.OK, message, null); //$NON-NLS-1$
		throw new CoreException(status);
	}

	/**
	 * We will accept the selection in the workbench to see if
	 * we can initialize from it.
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Only stores the selection; addPages passes it to the page.
		this.selection = selection;
	}
	
}
