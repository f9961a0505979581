/*
 * A Status made changeable, so each wizard-page input keeps one object and overwrites its
 * severity, code and message on every validation.
 */
package com.garvero.eclipse.frontend.wizards;

import com.garvero.eclipse.RMWEclipsePlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UpdateableStatus extends Status {
	
	UpdateableStatus() {
		super(IStatus.OK, RMWEclipsePlugin.getPluginId(), 0, "", null); //$NON-NLS-1$
	}
	
	void update(int severity, String message) {
		setCode(severity);
		setMessage(message);
		setSeverity(severity);
	}

}
