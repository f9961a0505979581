/*
 * Stand-in of the workbench's data-flow operations (ProgID DataFlowOperations.DataFlowWS): creating
 * it puts the data-flow library's Java side (JawinHelper) where the native library finds it, the
 * system property "JawinHelper". The stand-in keeps no project database (a program's data flow is
 * read from its HyperCode database), so opening it, the project id and the work folder change
 * nothing; GetPortCaptionPrefix names a relation as it is seen forward (1) or backward (0).
 */
package com.garvero.stubs.workbench;

import java.util.Map;

public class DataFlow {

	private static final Map<String, String[]> CAPTIONS = Map.of("used", new String[] { "assigned", "used" },
			"used@", new String[] { "computed", "used in computing" }, "control+", new String[] { "condition (true)", "controls (true)" },
			"control-", new String[] { "condition (false)", "controls (false)" }, "const.init", new String[] { "initialized by", "initializes" });

	public DataFlow() {
		System.getProperties().put("JawinHelper", new JawinHelper());
	}

	public void openProjectDatabase(String path) {
	}

	public void setProjectID(String id) {
	}

	public void setWorkDir(String dir) {
	}

	public String getPortCaptionPrefix(String relation, Integer direction) {
		String[] caption = CAPTIONS.get(relation);
		return caption == null ? relation.toLowerCase() : caption[direction == 0 ? 0 : 1];
	}
}
