/*
 * Makes one RMW project on a new workspace and saves a program in it. It then runs the new-project
 * wizard again on that project's .rwp file. The second project must carry the nature and the same
 * workspace path, record the first project's name as RMWProjectName, and hold a byte-identical
 * HELLO.cbl.
 */
package com.garvero.eclipse.tests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

public class WizardTest {

	/** A project made on a workspace that has sources gets the nature, the link and a copy of them. */
	@Test
	public void projectOnAWorkspaceWithSourcesCopiesThem() throws Exception {
		IProject first = Ui.rmwProject("WizardFirst");
		Ui.cobol(first, "HELLO.cbl", "IDENTIFICATION DIVISION.", "PROGRAM-ID. HELLO.", "PROCEDURE DIVISION.", "    STOP RUN.");
		// Waits for the project's jobs, so the program has reached the workspace before the second
		// project copies from it.
		Ui.idle();
		IProject second = Ui.rmwProject("WizardSecond", Ui.property(first, "RMWWorkspacePath"));
		assertTrue(second.hasNature(Ui.NATURE));
		assertEquals(Ui.property(first, "RMWWorkspacePath"), Ui.property(second, "RMWWorkspacePath"));
		assertEquals("WizardFirst", Ui.property(second, "RMWProjectName"));
		assertArrayEquals(Files.readAllBytes(first.getFile("HELLO.cbl").getLocation().toFile().toPath()),
				Files.readAllBytes(second.getFile("HELLO.cbl").getLocation().toFile().toPath()));
		Ui.delete(first, second);
	}
}
