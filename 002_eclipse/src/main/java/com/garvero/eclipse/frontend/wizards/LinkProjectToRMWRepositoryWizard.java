package com.garvero.eclipse.frontend.wizards;

import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWMessages;

import java.lang.reflect.InvocationTargetException;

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

/**
 * New-project wizard with a single page. Finish links the chosen project to a legacy RMW
 * repository.
 */
public class LinkProjectToRMWRepositoryWizard extends Wizard
implements INewWizard {
	private LinkProjectToRMWRepositoryWizardPage page;
	private ISelection selection;

	/**
	 * Constructor for LinkProjectToRMWRepositoryWizard.
	 */
	public LinkProjectToRMWRepositoryWizard() {
		super();
		// Shares the plugin's dialog settings so the page can store and restore its entries.
		setDialogSettings(RMWEclipsePlugin.getDefault().getDialogSettings());
		setWindowTitle(RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryWizard_LinkProjectToRMWRepositoryWizard_window_title"));
		// Required because the operation reports progress through the wizard container.
		setNeedsProgressMonitor(true);
	}
	/**
	 * Adds the wizard page for picking the project and
	 * the legacy RMW repository to link it to.
	 */
	public void addPages() {
		page = new LinkProjectToRMWRepositoryWizardPage(selection);
		addPage(page);
	}
	/**
	 * This method is called when 'Finish' button is pressed in
	 * the wizard. We will create an operation and run it
	 * using wizard as execution context.
	 */
	public boolean performFinish() {
		IRunnableWithProgress op = null;
		LinkProjectToRMWRepositoryOperation runnableLocal = null;
		// Page values are read once, at finish time, and passed to the operation.
		runnableLocal = new LinkProjectToRMWRepositoryOperation(page.getLegacyRMWProjectPath(),page.getLagacyRMWFolderName(),page.getProjectName(),new ImportOverwriteQuery());
		op =
			new WorkspaceModifyDelegatingOperation(runnableLocal);
		try {
			// fork=false runs the operation on the UI thread under the wizard's modal progress.
			// cancelable=true lets the user cancel through the monitor.
			getContainer().run(false, true, op);
		} catch (InvocationTargetException e) {
			// Unwraps the real cause for display. Returning false keeps the wizard open.
			handleException(e.getTargetException());
			return false;			
		} catch (InterruptedException e) {
			return false;
		}

		return true;
	}


	/**
	 * Handle the exception and status message while running the operation.
	 */
	private void handleException(Throwable target) {
		String title = RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryWizard_handleException_title");
		String message = RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryWizard_handleException_message");
		// A CoreException shows its full status in an ErrorDialog. Anything else shows only its
		// message. Both are logged.
		if (target instanceof CoreException) {
			IStatus status = ((CoreException) target).getStatus();
			ErrorDialog.openError(getShell(), title, message, status);
			RMWEclipsePlugin.log(status);
		}else{
			MessageDialog.openError(getShell(), title, target.getMessage());
			RMWEclipsePlugin.log(target);
		}
	}
	/*
	 * This class determines behavior when file being overwritten
	 */
	private class ImportOverwriteQuery implements IOverwriteQuery {
		/**
		 * Asks the user whether the specified file may be overwritten
		 * and returns the matching answer code.
		 * @param file name of the file being overwritten
		 */
		public String queryOverwrite(final String file) {
			// Array order matches the button order in openDialog, so the button index maps
			// straight to the answer. Closing the dialog returns -1, which becomes CANCEL.
			String[] returnCodes = {YES, NO, ALL, CANCEL};
			int returnVal = openDialog(file);
			return returnVal < 0 ? CANCEL : returnCodes[returnVal];
		}
		/**
		 * Open a Yes/No question dialog with Yes, No, Yes to All and Cancel options
		 * and return the result.
		 *
		 * @param file file being overwritten
		 * @return returnCode from the message dialog
		 */
		private int openDialog(final String file) {
			// Single-element array so the anonymous Runnable can write the answer. Starts at 1,
			// which maps to NO.
			final int[] result = {1};
			// syncExec lets the query come from a non-UI thread and waits for the user's answer.
			getShell().getDisplay().syncExec(
					new Runnable() {
						public void run() {
							String title = RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryWizard_OpenDialog_ran_title");
							String msg = RMWMessages.getFormattedString(RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryWizard_OpenDialog_ran_message"), file);
							String[] options =
							{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL,
									IDialogConstants.YES_TO_ALL_LABEL, IDialogConstants.CANCEL_LABEL};
							// The last argument makes button 0 (Yes) the default.
							MessageDialog dialog = new MessageDialog(getShell(), title, null, msg, MessageDialog.QUESTION, options, 0);
							result[0] = dialog.open();
						}
					});
			return result[0];
		}
	}
	private void throwCoreException(String message) throws CoreException {
		// Error status with plugin id "RMWEclipse" and code 0.
		IStatus status = new Status(IStatus.ERROR, "RMWEclipse", 0, message, null);
		throw new CoreException(status);
	}
	/**
	 * We will accept the selection in the workbench to see if
	 * we can initialize from it.
	 * @see IWorkbenchWizard#init(IWorkbench, IStructuredSelection)
	 */
	public void init(IWorkbench workbench, IStructuredSelection selection) {
		// Stored for the page created later in addPages, since the workbench calls init before
		// adding pages.
		this.selection = selection;
	}
}
