/*
 * A modal selection dialog with two radio buttons chooses between synchronization by timestamp and
 * by contents. The choice is copied into syncType only when OK is pressed, so a cancelled dialog
 * keeps the default BY_TIMESTAMP. RMWPopupAction opens it, checks for CANCEL, and then reads
 * getSyncType.
 */
package com.garvero.eclipse.frontend.popup.actions;

import com.garvero.eclipse.RMWEclipsePlugin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionDialog;

/*
 * Simple class to display a dialog with two radio buttons. One to set
 * synchronization by timestamp and another to set synchronization by
 * content.
 */
class SyncDialog extends SelectionDialog {

	/**
	 * Values returned by getSyncType; the caller compares against BY_CONTENTS.
	 */
	static final int BY_TIMESTAMP = 0x0;
	static final int BY_CONTENTS = 0x1;
	
	private Composite radioBox;
	private Button radioTimestamp;
	private Button radioContents;	
	private int syncType;
	final RMWPopupAction owner;
	
	public SyncDialog(RMWPopupAction _owner, Shell shell){
		super(shell);
		this.owner = _owner;
		// Adds resizing to whatever shell style the superclass already set.
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE);
		syncType = BY_TIMESTAMP;
	}
	
	public int getSyncType(){
		return syncType;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	protected void configureShell(Shell shell) {
		// The title is set before the superclass configures the shell, so it is in place when the
		// shell text is applied.
		this.setTitle(RMWEclipsePlugin.getResourceString("RMWPopupAction_SyncDialog_configureShell_setTitle"));
		super.configureShell(shell);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Group radioGroup = new Group(composite, SWT.NONE);
		radioGroup.setText(RMWEclipsePlugin.getResourceString("RMWPopupAction_SyncDialog_createDialogArea_group.setText"));
		radioGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		radioGroup.setFont(composite.getFont());
		radioBox = radioGroup;
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 8;
		layout.numColumns = 1;
		radioBox.setLayout(layout);
		
		// Both buttons share the same Group, so SWT keeps at most one of them selected.
		radioTimestamp = new Button(radioBox, SWT.RADIO | SWT.LEFT);
		radioTimestamp.setFont(composite.getFont());
		radioTimestamp.setText(RMWEclipsePlugin.getResourceString("RMWPopupAction_SyncDialog_createDialogArea_radioTimestamp_setText"));
		// Preselecting timestamp matches the initial syncType.
		radioTimestamp.setSelection(true);
		radioContents = new Button(radioBox, SWT.RADIO | SWT.LEFT);
		radioContents.setFont(composite.getFont());
		radioContents.setText(RMWEclipsePlugin.getResourceString("RMWPopupAction_SyncDialog_createDialogArea_radioContents_setText"));
		
		return composite;
	}
	
	protected void okPressed(){
		// If somehow neither button is selected, syncType keeps its previous value.
		if(radioTimestamp.getSelection()){
			syncType = BY_TIMESTAMP;
		}else if(radioContents.getSelection()){
			syncType = BY_CONTENTS;
		}
		
		// The superclass closes the dialog with the OK return code after the choice is recorded.
		super.okPressed();
	}
	
}
