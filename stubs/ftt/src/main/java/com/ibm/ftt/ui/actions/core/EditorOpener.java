/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.ui.actions.core;

import org.eclipse.ui.PartInitException;

import com.ibm.ftt.projects.core.logical.ILogicalFile;
import com.ibm.ftt.stub.internal.ui.LogicalFileEditor;

/**
 * Opens logical files in the stand-in's text editor (an IOS390Editor). Call it on the UI thread.
 */
public class EditorOpener {

	private static final EditorOpener instance = new EditorOpener();

	public static EditorOpener getInstance() {
		return instance;
	}

	/**
	 * Opens the file in an editor of the active workbench page and activates it; does nothing
	 * without an active page.
	 */
	public void open(ILogicalFile file) throws PartInitException {
		LogicalFileEditor.open(file);
	}
}
