/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.projects.zos.zoslogical;

import java.io.File;

/** The remote system of a z/OS project; here the project's local folder. */
public class ZOSSystem {

	private final File folder;

	ZOSSystem(File folder) {
		this.folder = folder;
	}

	/** True while the project's folder exists. */
	public boolean isConnected() {
		return folder.isDirectory();
	}
}
