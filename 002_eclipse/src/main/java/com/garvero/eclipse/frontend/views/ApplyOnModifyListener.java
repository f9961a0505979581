/*
 * Text-change listener for a RepositoryView properties dialog that enables the dialog's apply
 * button on every modification event, whatever the new text is.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

final class  ApplyOnModifyListener implements ModifyListener
{
	final RepositoryView.PropertiesDialog dialog;
	ApplyOnModifyListener(RepositoryView.PropertiesDialog dialog)
	{
		this.dialog = dialog;
	}
	public void modifyText(ModifyEvent e)
	{
		dialog.apply.setEnabled(true);
	}
}
