package com.garvero.eclipse.tests;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class RepositoryViewTest {

	private static final String ID = "com.garvero.eclipse.frontend.views.RepositoryView";

	private static void paths(TreeItem[] items, String parent, List<String> into) {
		for (TreeItem item : items) {
			into.add(parent + item.getText());
			paths(item.getItems(), parent + item.getText() + "/", into);
		}
	}

	/** The program of a synchronized file is listed under its entity in its project. */
	@Test
	public void listsTheProgramOfASynchronizedFileUnderItsProject() throws Exception {
		IProject p = Ui.rmwProject("RepositoryViewTest");
		Ui.cobol(p, "HELLO.cbl", "IDENTIFICATION DIVISION.", "PROGRAM-ID. HELLO.", "PROCEDURE DIVISION.", "    STOP RUN.");
		Ui.idle();
		List<String> paths = Ui.sync(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IViewPart old = page.findView(ID);
			if (old != null)
				page.hideView(old);
			TreeViewer viewer = (TreeViewer) page.showView(ID).getSite().getSelectionProvider();
			viewer.expandToLevel(4);
			List<String> list = new ArrayList<>();
			paths(viewer.getTree().getItems(), "", list);
			return list;
		});
		assertTrue(paths.toString(), paths.contains("RepositoryViewTest - RepositoryViewTest workspace/Project RepositoryViewTest/COBOL programs/HELLO.cbl"));
		Ui.delete(p);
	}
}
