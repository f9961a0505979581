/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.ui.os390editors.api;

/** An editor of a z/OS file (the ones EditorOpener opens). */
public interface IOS390Editor {

	/** The ILogicalFile being edited, or null when the input is not one. */
	Object getFileResource();
}
