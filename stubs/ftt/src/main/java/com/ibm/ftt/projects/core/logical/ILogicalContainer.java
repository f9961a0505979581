/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.projects.core.logical;

import org.eclipse.core.runtime.IAdaptable;

/** A logical project or folder. */
public interface ILogicalContainer extends ILogicalResource {

	/**
	 * The folders (ILogicalContainer) and files (ILogicalFile) directly inside, sorted by name;
	 * hidden entries (a name starting with '.') are left out. Empty when the folder cannot be read.
	 */
	IAdaptable[] members();
}
