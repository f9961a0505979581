/*
 * Stand-in of the workbench's registry functions (ProgID RWCommonServ.RWRegistryFunctions): the
 * install folder comes from the setting rmw.rescuedir that the start scripts pass.
 */
package com.garvero.stubs.workbench;

import org.jawin.COMException;

public class Registry {

	static String rescueDir() throws COMException {
		String dir = System.getProperty("rmw.rescuedir");
		if (dir == null || dir.isEmpty())
			throw new COMException("The workbench is not installed: rmw.rescuedir is not set");
		return dir;
	}

	public String getRescueDir() throws COMException {
		return rescueDir();
	}
}
