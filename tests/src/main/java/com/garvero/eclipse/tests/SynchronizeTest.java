package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.junit.Test;

public class SynchronizeTest {

	/** Saving a program synchronizes it: a PERFORM of a missing paragraph is an error at its line until it is fixed. */
	@Test
	public void missingParagraphIsMarkedUntilFixed() throws Exception {
		IProject p = Ui.rmwProject("SynchronizeTest");
		IFile f = Ui.cobol(p, "BAD.cbl", Ui.BAD);
		Ui.idle();
		IMarker problem = Ui.problems(f)[0];
		assertEquals(6, problem.getAttribute(IMarker.LINE_NUMBER, 0));
		assertEquals(IMarker.SEVERITY_ERROR, problem.getAttribute(IMarker.SEVERITY, 0));
		assertEquals("E001-Paragraph NO-SUCH-PARA is not defined", problem.getAttribute(IMarker.MESSAGE, ""));
		// the editor, once active, places the problem at its column: line 6, column 20
		Ui.sync(() -> IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), f, true));
		Ui.drain();
		int line6 = 0;
		for (int i = 0; i < 5; i++)
			line6 += 7 + Ui.BAD[i].length() + 1;
		assertEquals(line6 + 19, problem.getAttribute(IMarker.CHAR_START, -1));
		Ui.cobol(p, "BAD.cbl", Ui.BAD[0], Ui.BAD[1], Ui.BAD[2], Ui.BAD[3], Ui.BAD[4], Ui.BAD[5], Ui.BAD[6], "NO-SUCH-PARA.", "    EXIT.");
		Ui.idle();
		assertEquals(0, Ui.problems(f).length);
		Ui.delete(p);
	}
}
