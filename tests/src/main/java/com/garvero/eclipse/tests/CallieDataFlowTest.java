package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garvero.eclipse.PreferenceConstants;
import com.garvero.eclipse.frontend.util.TBox;
import com.garvero.eclipse.frontend.util.TDiagram;
import com.garvero.eclipse.frontend.util.TEdge;
import com.garvero.eclipse.frontend.views.ProgramContextView;

/** The Callie view's call graph and caller tree, and the Data Flow view's trace and impact report, on a synchronized program. */
public class CallieDataFlowTest {

	private static IProject project;
	private static IFile file, main;

	@BeforeClass
	public static void program() throws Exception {
		project = Ui.rmwProject("CallieDataFlowTest");
		file = Ui.cobol(project, "FLOW.cbl", "IDENTIFICATION DIVISION.", "PROGRAM-ID. FLOW.", "DATA DIVISION.", "WORKING-STORAGE SECTION.",
				"01 WS-A PIC X(4).", "01 WS-B PIC X(4).", "PROCEDURE DIVISION.", "MAIN-PARA.", "    PERFORM P1", "    PERFORM P2",
				"    STOP RUN.", "P1.", "    MOVE WS-A TO WS-B.", "P2.", "    DISPLAY WS-B.");
		main = Ui.cobol(project, "MAIN.cbl", "IDENTIFICATION DIVISION.", "PROGRAM-ID. MAIN.", "DATA DIVISION.", "WORKING-STORAGE SECTION.",
				"01 WS-A PIC X(4).", "01 WS-X PIC X(4).", "PROCEDURE DIVISION.", "MAIN-PARA.", "    MOVE WS-A TO WS-X",
				"    CALL 'SUB' USING WS-X", "    STOP RUN.");
		Ui.cobol(project, "SUB.cbl", "IDENTIFICATION DIVISION.", "PROGRAM-ID. SUB.", "DATA DIVISION.", "WORKING-STORAGE SECTION.",
				"01 WS-Z PIC X(4).", "LINKAGE SECTION.", "01 LK-Y PIC X(4).", "PROCEDURE DIVISION USING LK-Y.", "MAIN-PARA.",
				"    MOVE LK-Y TO WS-Z", "    GOBACK.");
		Ui.idle();
	}

	@AfterClass
	public static void close() throws Exception {
		Ui.sync(() -> page().closeAllEditors(false));
		Ui.delete(project);
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Shows the view beside the program's editor, then puts the caret on the text. */
	private static IViewPart show(IFile file, String view, String at) throws Exception {
		String text = Files.readString(file.getLocation().toFile().toPath());
		IViewPart part = Ui.sync(() -> {
			ITextEditor editor = (ITextEditor) page().openEditor(new FileEditorInput(file), "org.eclipse.ui.DefaultTextEditor");
			IViewPart v = page().showView(view);
			page().activate(editor);
			editor.selectAndReveal(text.indexOf(at) + 1, 0);
			return v;
		});
		Thread.sleep(1000);
		Ui.drain();
		return part;
	}

	/** Runs the action of that text on the view's toolbar or in a submenu of its menu. */
	private static void action(IViewPart view, String text) throws Exception {
		Ui.sync(() -> {
			List<IContributionItem> items = new ArrayList<>(Arrays.asList(view.getViewSite().getActionBars().getToolBarManager().getItems()));
			for (IContributionItem item : view.getViewSite().getActionBars().getMenuManager().getItems())
				if (item instanceof IMenuManager)
					items.addAll(Arrays.asList(((IMenuManager) item).getItems()));
			for (IContributionItem item : items)
				if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText()))
					((ActionContributionItem) item).getAction().run();
			return null;
		});
		Ui.drain();
	}

	private static void texts(TreeItem[] items, List<String> into) {
		for (TreeItem item : items) {
			into.add(item.getText());
			texts(item.getItems(), into);
		}
	}

	/** MAIN-PARA's diagram holds it and the two paragraphs it performs; in the tree layout, P1's callers are MAIN-PARA. */
	@Test
	public void callieDrawsTheCallsAndListsTheCallers() throws Exception {
		IViewPart callie = show(file, "com.garvero.eclipse.frontend.views.CallieView", "MAIN-PARA.");
		action(callie, "refreshAction");
		int[] figures = Ui.sync(() -> {
			int[] n = new int[2];
			for (Object f : ((TDiagram) field(callie, "diagram")).getViewChildren()) {
				n[0] += f instanceof TBox ? 1 : 0;
				n[1] += f instanceof TEdge ? 1 : 0;
			}
			return n;
		});
		assertEquals("boxes, edges", "3, 2", figures[0] + ", " + figures[1]);
		action(callie, "Hierarchical");
		action(callie, "callerHierarchy");
		show(file, "com.garvero.eclipse.frontend.views.CallieView", "P1.");
		List<String> tree = Ui.sync(() -> {
			TreeViewer viewer = (TreeViewer) field(callie, "viewer");
			viewer.expandAll();
			List<String> list = new ArrayList<>();
			texts(viewer.getTree().getItems(), list);
			return list;
		});
		assertTrue(tree.toString(), tree.size() >= 2 && tree.get(0).startsWith("P1") && tree.get(1).startsWith("MAIN-PARA"));
	}

	/** The Data Flow view of WS-A in the MOVE of the program's paragraph, run from the Program Context menu. */
	private static IViewPart dataFlow(IFile file, String paragraph) throws Exception {
		TreeViewer context = (TreeViewer) show(file, ProgramContextView.ID, paragraph).getSite().getSelectionProvider();
		return Ui.sync(() -> {
			context.expandAll();
			List<TreeItem> items = new ArrayList<>(Arrays.asList(context.getTree().getItems()));
			for (int i = 0; i < items.size(); i++) {
				items.addAll(Arrays.asList(items.get(i).getItems()));
				if (items.get(i).getText().equals("WS-A") && items.get(i).getParentItem().getText().startsWith("MOVE"))
					context.getTree().setSelection(items.get(i));
			}
			Ui.menu(context.getTree().getMenu(), "Data Flow");
			return page().findView("com.garvero.eclipse.frontend.views.DataFlowView");
		});
	}

	/** Data Flow on WS-A (from the Program Context menu) reaches WS-B, which the MOVE copies it into; the impact report holds both. */
	@Test
	public void dataFlowTracesTheMoveAndReportsIt() throws Exception {
		IViewPart flow = dataFlow(file, "P1.");
		File report = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), "flow.imp.xml");
		List<String> tree = Ui.sync(() -> {
			TreeViewer viewer = (TreeViewer) field(flow, "viewer");
			viewer.expandAll();
			List<String> list = new ArrayList<>();
			texts(viewer.getTree().getItems(), list);
			report(flow, report);
			return list;
		});
		assertTrue(tree.toString(), tree.size() >= 2 && tree.get(0).startsWith("WS-A") && tree.get(1).startsWith("WS-B"));
		String xml = Files.readString(report.toPath());
		assertTrue(xml, xml.contains("Name=\"WS-A\"") && xml.contains("Name=\"WS-B\""));
	}

	/** Writes the impact report of the view's first item to that file. */
	private static void report(IViewPart flow, File report) throws Exception {
		TreeViewer viewer = (TreeViewer) field(flow, "viewer");
		// The report's path comes from a native file dialog; the method that writes it is given one.
		Object calculator = field(flow, "IC");
		Method write = calculator.getClass().getDeclaredMethod("ReportNodes", Object[].class, String.class);
		write.setAccessible(true);
		write.invoke(calculator, new Object[] { viewer.getTree().getItems()[0].getData() }, report.getPath());
	}

	/** With WS-B excluded by the name filter and the program's source gone from the catalog, the report still holds WS-B, marked excluded. */
	@Test
	public void reportKeepsAnExcludedItemWithoutItsSource() throws Exception {
		IPreferenceStore store = PreferenceConstants.getPreferenceStore();
		File source = new File(Ui.catalog(project), "FLOW.cbl"), moved = new File(source.getPath() + ".moved");
		File report = new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), "excluded.imp.xml");
		store.setValue(PreferenceConstants.IMPACT_FILTER, "WS-B=true");
		try {
			// A fresh view, so its first item is this trace, made with the filter.
			Ui.sync(() -> {
				page().hideView(page().findView("com.garvero.eclipse.frontend.views.DataFlowView"));
				return null;
			});
			IViewPart flow = dataFlow(file, "P1.");
			assertTrue(source.renameTo(moved));
			Ui.sync(() -> {
				((TreeViewer) field(flow, "viewer")).expandAll();
				report(flow, report);
				return null;
			});
		} finally {
			moved.renameTo(source);
			store.setToDefault(PreferenceConstants.IMPACT_FILTER);
		}
		String xml = Files.readString(report.toPath());
		assertTrue(xml, xml.contains("Excluded=\"true\"") && xml.contains("Name=\"WS-B\""));
	}

	/** With the shipped preferences, WS-A, moved into WS-X, goes through CALL 'SUB' USING WS-X to SUB's LK-Y and on to WS-Z. */
	@Test
	public void dataFlowFollowsTheCallIntoTheCalledProgram() throws Exception {
		IViewPart flow = dataFlow(main, "MAIN-PARA.");
		List<String> tree = Ui.sync(() -> {
			TreeViewer viewer = (TreeViewer) field(flow, "viewer");
			viewer.expandAll();
			List<String> list = new ArrayList<>();
			texts(viewer.getTree().getItems(), list);
			return list;
		});
		assertTrue(tree.toString(), tree.get(0).startsWith("WS-A") && tree.stream().anyMatch(t -> t.startsWith("LK-Y"))
				&& tree.stream().anyMatch(t -> t.startsWith("WS-Z")));
	}
}
