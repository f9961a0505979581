/*
 * Checks the repository view against COBOL projects: the tree lists a program under its project,
 * and the Search menu entry on a called program finds the CALL that names it. reopen() hides and
 * reshows the view so that it rebuilds its tree. paths() flattens the tree into slash-joined
 * strings for comparison. Each test creates its own project and passes it to Ui.delete at the end.
 */
package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class RepositoryViewTest {

	private static final String ID = "com.garvero.eclipse.frontend.views.RepositoryView";

	/**
	 * Pre-order: each entry is the parent's path followed by the item's text, and children get
	 * that entry plus a slash as their parent path. For example, A with child B gives A and A/B.
	 */
	private static void paths(TreeItem[] items, String parent, List<String> into) {
		for (TreeItem item : items) {
			into.add(parent + item.getText());
			paths(item.getItems(), parent + item.getText() + "/", into);
		}
	}

	/** The view opened anew, so that it reads the projects as they are now. */
	private static TreeViewer reopen() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewPart old = page.findView(ID);
		// showView returns an existing view as it is, so the old instance is hidden first to get a
		// fresh one.
		if (old != null)
			page.hideView(old);
		return (TreeViewer) page.showView(ID).getSite().getSelectionProvider();
	}

	/** The program of a synchronized file is listed under its entity in its project. */
	@Test
	public void listsTheProgramOfASynchronizedFileUnderItsProject() throws Exception {
		IProject p = Ui.rmwProject("RepositoryViewTest");
		Ui.cobol(p, "HELLO.cbl", "IDENTIFICATION DIVISION.", "PROGRAM-ID. HELLO.", "PROCEDURE DIVISION.", "    STOP RUN.");
		Ui.idle();
		List<String> paths = Ui.sync(() -> {
			TreeViewer viewer = reopen();
			// Four levels cover the four segments of the expected path: workspace, project, entity
			// folder and program.
			viewer.expandToLevel(4);
			List<String> list = new ArrayList<>();
			paths(viewer.getTree().getItems(), "", list);
			return list;
		});
		assertTrue(paths.toString(), paths.contains("RepositoryViewTest - RepositoryViewTest workspace/Project RepositoryViewTest/COBOL programs/HELLO.cbl"));
		Ui.delete(p);
	}

	/** The predefined search of a called program, from its context menu under its caller, finds the CALL that names it. */
	@Test
	public void predefinedSearchOfACalledProgramFindsItsCall() throws Exception {
		IProject p = Ui.rmwProject("PredefinedSearchTest");
		IFile main = Ui.cobol(p, "MAINP.cbl", "IDENTIFICATION DIVISION.", "PROGRAM-ID. MAINP.", "PROCEDURE DIVISION.", "MAIN-PARA.",
				"    CALL 'SUBP'", "    STOP RUN.");
		Ui.cobol(p, "SUBP.cbl", "IDENTIFICATION DIVISION.", "PROGRAM-ID. SUBP.", "PROCEDURE DIVISION.", "    GOBACK.");
		Ui.idle();
		List<String> menu = Ui.sync(() -> {
			TreeViewer viewer = reopen();
			List<TreeItem> items = new ArrayList<>(Arrays.asList(viewer.getTree().getItems()));
			// Expands one level at a time and appends children as they appear, stopping once
			// something is selected. SUBP must sit under "Programs called", so the program's own
			// SUBP entry is not picked.
			for (int i = 0; i < items.size() && viewer.getSelection().isEmpty(); i++) {
				viewer.expandToLevel(items.get(i).getData(), 1);
				items.addAll(Arrays.asList(items.get(i).getItems()));
				if (items.get(i).getText().equals("SUBP") && items.get(i).getParentItem().getText().equals("Programs called"))
					viewer.setSelection(new StructuredSelection(items.get(i).getData()));
			}
			return Ui.menu(viewer.getTree().getMenu(), "Search");
		});
		assertTrue(menu.toString(), menu.contains("Search"));
		Ui.idle();
		String text = new String(Files.readAllBytes(main.getLocation().toFile().toPath()));
		List<String> found = Ui.sync(() -> {
			List<String> list = new ArrayList<>();
			for (Match m : ((AbstractTextSearchViewPage) NewSearchUI.getSearchResultView().getActivePage()).getInput().getMatches(main))
				list.add(text.substring(m.getOffset(), m.getOffset() + m.getLength()));
			return list;
		});
		// Exactly one match, and it is the CALL statement.
		assertEquals("[CALL 'SUBP']", found.toString());
		Ui.delete(p);
	}
}
