/*
 * Preference page that reuses WorkspaceOptions, passing "BAV" as its key.
 */
package com.garvero.eclipse.frontend.preferences;

import org.eclipse.ui.IWorkbenchPreferencePage;

public class BAVWorkspaceOptions extends WorkspaceOptions implements IWorkbenchPreferencePage {
	
	public BAVWorkspaceOptions() {
		super("BAV");
	}
}
