/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.projects.core.logical;

import java.io.InputStream;

import com.ibm.ftt.resources.core.IPhysicalResource;

/** A file of a logical project. */
public interface ILogicalFile extends ILogicalResource {

	/** A new stream on the file's contents, or null when it cannot be read. */
	InputStream getContents();

	/** The text after the name's last '.', or null when the name has none. */
	String getFileExtension();

	/** The file where it is stored. */
	IPhysicalResource getPhysicalResource();
}
