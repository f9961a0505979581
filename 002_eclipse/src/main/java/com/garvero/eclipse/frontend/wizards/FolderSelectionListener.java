/*
 * Copies the entry picked in the page's read-only folder combo into the page's folder-name field,
 * so getLagacyRMWFolderName returns that choice.
 */
package com.garvero.eclipse.frontend.wizards;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class FolderSelectionListener extends SelectionAdapter {
	
	final RMWNewProjectWizardPage wizardPage;	
	FolderSelectionListener(RMWNewProjectWizardPage page) {
		wizardPage = page;
	}	
	public void widgetSelected(SelectionEvent event) {
		wizardPage.sLegacyRMWFolderName = wizardPage.cmbLegacyRMWProjectFolder.getText();
	}
}
