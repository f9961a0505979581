/*
 * Opens a file dialog filtered to .rwp files when the page's browse button is pressed, completes a
 * missing extension on the chosen path, writes it into the page's repository filename field and
 * records that the user chose the repository.
 */
package com.garvero.eclipse.frontend.wizards;

import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWMessages;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.FileDialog;

final class BrowseSelectionListener extends SelectionAdapter {
	
	final RMWNewProjectWizardPage wizardPage;
	
	BrowseSelectionListener(RMWNewProjectWizardPage page) {
		wizardPage = page;
	}
	
	public void widgetSelected(SelectionEvent event) {
		FileDialog filedialog = new FileDialog(wizardPage.getShell(),SWT.OPEN);
		String[] exts = {"*.rwp"};//$NON-NLS-1$
		filedialog.setFilterNames(new String[] {RMWMessages.getFormattedString(RMWEclipsePlugin.getResourceString("RMWNewProjectWizardPage_createControl_FileDialog_ext"), "(*.rwp)")});//$NON-NLS-1$
		filedialog.setFilterExtensions(exts);
		String result = filedialog.open();
		if (result != null) {
			
			String ext ="";
			int ind = result.lastIndexOf('.');
			if (ind >= 0)
			        ext = result.substring(result.lastIndexOf('.'));
			// A path with no dot gets ".rwp" appended and one ending in a bare dot gets "rwp", so
			// "/data/demo" and "/data/demo." both become "/data/demo.rwp".
			if (ext == null || ext.equals("")) {//$NON-NLS-1$
				result = result + ".rwp";//$NON-NLS-1$
			}else if (ext.equals(".")){//$NON-NLS-1$
				result = result + "rwp";//$NON-NLS-1$
			}
			
			// Setting the text fires the page's modify listener, which validates the path and
			// reloads the folder list.
			wizardPage.txtLegacyRMWProjectFilename.setText(result);
	
			// From now on validateProjectName no longer overwrites the path when the project name
			// changes.
			wizardPage.usersetRepository = true;
		}
	}

}
