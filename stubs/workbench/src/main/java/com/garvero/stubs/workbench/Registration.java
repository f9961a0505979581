/*
 * Stand-in of the workbench's registration method (the ProgID that the workspace's
 * Methods.Item("Registration") names): RegisterEx registers a file as an object of the entity in the
 * workspace's open project, as the back end does, and answers the object's number.
 */
package com.garvero.stubs.workbench;

import java.io.File;

public class Registration {

	public Integer registerEx(Object workspace, String entity, String name, String file, Boolean verbose) throws Exception {
		Workspace ws = (Workspace) workspace;
		try (Backend b = new Backend(ws.catalog, new File(ws.catalog, "error.log"))) {
			return (int) b.register(new File(file), entity, name, b.folder(ws.project)).id;
		}
	}
}
