/*
 * Runs a clean build on a COBOL project with auto-build off, then checks the catalog's object
 * list, the project's problem markers and the repository's ParseStatus.
 */
package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.junit.Test;

import com.garvero.eclipse.model.RMWModel;

public class BuilderTest {

	/** A clean build lists the project's objects in the workspace's catalog folder and invalidates them. */
	@Test
	public void cleanInvalidatesTheObjectsListedInTheCatalog() throws Exception {
		IProject p = Ui.rmwProject("BuilderTest");
		Ui.cobol(p, "BAD.cbl", Ui.BAD);
		Ui.idle();
		// Auto-build is off so that the clean build is not followed by a rebuild that would parse
		// BAD.cbl again. The finally block turns it back on even when an assertion fails.
		Ui.autoBuild(false);
		try {
			p.build(IncrementalProjectBuilder.CLEAN_BUILD, null);
			assertTrue(Files.readAllLines(Paths.get(Ui.catalog(p), "objlist.txt")).contains("COBOL BAD.cbl"));
			assertEquals(0, Ui.problems(p).length);
			assertEquals(Integer.valueOf(0), Ui.sync(() -> RMWModel.getRMWModel().getRMWNature(p).getRepository()
					.FindObject("COBOL", "BAD.cbl").getIntAttr("ParseStatus")));
			Ui.delete(p);
		} finally {
			Ui.autoBuild(true);
		}
	}
}
