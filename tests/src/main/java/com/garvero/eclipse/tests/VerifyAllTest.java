package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.QualifiedName;
import org.junit.Test;

public class VerifyAllTest {

	/** With nothing synchronizing on its own, RMW > Verify All finds the problems of the project's files. */
	@Test
	public void verifyAllMarksTheProblems() throws Exception {
		IProject p = Ui.rmwProject("VerifyAllTest");
		Ui.idle();
		p.setPersistentProperty(new QualifiedName("com.garvero.eclipse", "RMWSynchronizeAutomatically"), "false");
		Ui.autoBuild(false);
		try {
			IFile f = Ui.cobol(p, "BAD.cbl", Ui.BAD);
			Ui.idle();
			assertEquals(0, Ui.problems(f).length);
			Ui.rmwMenu(p, "Verify All");
			Ui.idle();
			assertEquals(6, Ui.problems(f)[0].getAttribute(IMarker.LINE_NUMBER, 0));
			Ui.delete(p);
		} finally {
			// Auto-build is a workspace-wide setting, so it is restored even when an assertion
			// fails, keeping later tests building.
			Ui.autoBuild(true);
		}
	}
}
