/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.projects.core.logical;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * A logical project: its natures (a list of ids kept across restarts) and its members.
 */
public interface ILogicalProject extends ILogicalContainer {

	/**
	 * @throws CoreException when the project's folder no longer exists
	 */
	boolean hasNature(String natureId) throws CoreException;

	/**
	 * Adds the id to the project's natures. When a nature class is declared for the id (extension
	 * point com.ibm.ftt.stub.logicalNatures), an instance is given the project and configured first.
	 *
	 * @throws CoreException when the project's folder no longer exists or the nature fails
	 */
	void addNatureId(String natureId) throws CoreException;

	/**
	 * Removes the id from the project's natures, deconfiguring its declared nature class first.
	 *
	 * @throws CoreException when the project's folder no longer exists or the nature fails
	 */
	void removeNatureId(String natureId) throws CoreException;

	/**
	 * The file or folder at the path, relative to the project; a path whose first segment is the
	 * project's name is also tried without it. Null when there is no such member, for an empty path,
	 * and for a path leading out of the project.
	 */
	ILogicalResource findMember(IPath path);
}
