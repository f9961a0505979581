/*
 * Makes an RMW project with a COBOL source and waits for its jobs. It then wraps the same file
 * name in an RMWSystemFile and opens it through RMWModel.openEditor on the UI thread. The document
 * text is read before the editor closes, and its second line must carry the seven-space prefix
 * that Ui.cobol writes.
 */
package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;

import org.eclipse.core.resources.IProject;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.Test;

import com.garvero.eclipse.model.RMWModel;
import com.garvero.eclipse.model.RMWSystemFile;

public class SystemFileTest {

	/** A source that lies outside the workspace (the catalog's copy) opens in a text editor. */
	@Test
	public void sourceOutsideTheWorkspaceOpens() throws Exception {
		IProject p = Ui.rmwProject("SystemFileTest");
		Ui.cobol(p, "HELLO.cbl", "IDENTIFICATION DIVISION.", "PROGRAM-ID. HELLO.", "PROCEDURE DIVISION.", "    STOP RUN.");
		Ui.idle();
		String text = Ui.sync(() -> {
			RMWSystemFile copy = new RMWSystemFile("HELLO.cbl", RMWModel.getRMWModel().getRMWNature(p));
			IEditorPart editor = RMWModel.getRMWModel().openEditor(
					PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), copy, true);
			ITextEditor te = (ITextEditor) editor;
			String content = te.getDocumentProvider().getDocument(te.getEditorInput()).get();
			// Closed without a save prompt, so the UI thread cannot block on a dialog before the
			// text is returned.
			editor.getSite().getPage().closeEditor(editor, false);
			return content;
		});
		assertEquals("       PROGRAM-ID. HELLO.", text.split("\n")[1]);
		Ui.delete(p);
	}
}
