/*
 * Stand-in of the workbench's back-end executor (ProgID BackExecutor.Verification): Run does one step
 * of the back end (Verify, Invalidate or Unregister) on one object of the workspace.
 */
package com.garvero.stubs.workbench;

import java.io.File;

import org.jawin.COMException;

import com.garvero.stubs.workbench.Store.Row;

public class Verification {

	public void run(Object workspace, String method, String objectId) throws Exception {
		Workspace ws = (Workspace) workspace;
		try (Backend b = new Backend(ws.catalog, new File(ws.catalog, "error.log"))) {
			Row r = b.store.get(Store.id(objectId));
			if (method.equalsIgnoreCase("Verify"))
				b.verify(r);
			else if (method.equalsIgnoreCase("Invalidate"))
				b.invalidate(r);
			else if (method.equalsIgnoreCase("Unregister"))
				b.unregister(r);
			else
				throw new COMException("No back-end method " + method);
		}
	}
}
