/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.resources.core;

/** Where a logical file is stored (ILogicalFile.getPhysicalResource). */
public interface IPhysicalResource {

	/** The time the stored file was last changed, in milliseconds; 0 when it does not exist. */
	long getModificationStamp();
}
