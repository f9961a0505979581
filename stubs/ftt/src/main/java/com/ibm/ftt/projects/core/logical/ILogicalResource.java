/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.projects.core.logical;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;

/**
 * A file, folder or project of a logical project. It is not an IResource, so the workbench's own
 * resource handling (and 002's Eclipse provider) leaves it alone.
 */
public interface ILogicalResource extends IAdaptable {

	/** The last segment: the file, folder or project name. */
	String getName();

	/** "/&lt;project&gt;/&lt;path in the project&gt;". */
	IPath getFullPath();

	/** The folder or project holding this resource; null for a project. */
	ILogicalResource getLogicalParent();
}
