package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.eclipse.core.resources.IProject;
import org.junit.Test;

public class UnLinkTest {

	/** RMW > UnLink takes the nature, the link and the problems off the project. */
	@Test
	public void unLinkTakesTheProjectOffItsWorkspace() throws Exception {
		IProject p = Ui.rmwProject("UnLinkTest");
		Ui.cobol(p, "BAD.cbl", Ui.BAD);
		Ui.idle();
		Ui.rmwMenu(p, "UnLink");
		assertFalse(p.hasNature(Ui.NATURE));
		assertNull(Ui.property(p, "RMWWorkspacePath"));
		assertEquals(0, Ui.problems(p).length);
		Ui.delete(p);
	}
}
