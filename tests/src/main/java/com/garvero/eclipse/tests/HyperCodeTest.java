/*
 * Drives the HyperCode features against one small COBOL program that the class setup creates once
 * and all tests share. The program has a MAIN-PARA that does PERFORM P1 THRU P2, followed by
 * paragraphs P1 and P2. The setup also keeps the program's text, so the offsets of search matches
 * can be turned back into words. context() opens the program in a text editor next to the Program
 * Context view. clipper() writes a saved criterion and opens the Search dialog on it, and
 * matches() reads the first word at each match of the active Clipper result. Teardown closes all
 * editors without saving and hands the project to Ui.delete.
 */
package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.views.ProgramContextView;

/** The HyperCode jobs on a synchronized program: the Program Context view, the Clipper search, the related-object search. */
public class HyperCodeTest {

	private static IProject project;
	private static IFile file;
	/**
	 * The program as read from disk after creation. Match offsets index into this string, so it
	 * must hold exactly what the saved file holds.
	 */
	private static String text;

	@BeforeClass
	public static void program() throws Exception {
		project = Ui.rmwProject("HyperCodeTest");
		// P1 and P2 are the only paragraphs whose names start with P. The Like P* criterion, the
		// OR criterion and the performed-procedure search all expect exactly [P1, P2], so adding
		// another such paragraph changes those results.
		file = Ui.cobol(project, "HCTEST.cbl", "IDENTIFICATION DIVISION.", "PROGRAM-ID. HCTEST.", "DATA DIVISION.", "WORKING-STORAGE SECTION.",
				"01 WS-N PIC 9.", "PROCEDURE DIVISION.", "MAIN-PARA.", "    PERFORM P1 THRU P2", "    STOP RUN.", "P1.", "    MOVE 1 TO WS-N.",
				"P2.", "    EXIT.");
		// Read back from the file rather than joined from the strings above, so offsets reflect
		// the line endings and layout the file actually got.
		text = new String(Files.readAllBytes(file.getLocation().toFile().toPath()));
		Ui.idle();
	}

	@AfterClass
	public static void close() throws Exception {
		// Passing false closes editors without a save prompt, so no dialog is left open at
		// teardown.
		Ui.sync(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false));
		Ui.delete(project);
	}

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** The Program Context view of the program in the editor, with the editor active. */
	private static TreeViewer context() throws Exception {
		TreeViewer viewer = Ui.sync(() -> {
			// The plain text editor id yields an ITextEditor, whose caret the tests move with
			// selectAndReveal.
			ITextEditor editor = (ITextEditor) page().openEditor(new FileEditorInput(file), "org.eclipse.ui.DefaultTextEditor");
			// The cast relies on the view's selection provider being its TreeViewer.
			TreeViewer v = (TreeViewer) page().showView(ProgramContextView.ID).getSite().getSelectionProvider();
			// showView makes the view the active part, so the editor is activated again
			// afterwards; the tests later read it back through getActiveEditor.
			page().activate(editor);
			return v;
		});
		Ui.drain();
		return viewer;
	}

	/**
	 * Pre-order walk: an item's text goes in before its children's. Only items that already exist
	 * are visited, which is why callers call expandAll first.
	 */
	private static void texts(TreeItem[] items, List<String> into) {
		for (TreeItem item : items) {
			into.add(item.getText());
			texts(item.getItems(), into);
		}
	}

	/**
	 * Gathers every Table under c, c included, depth-first, so tests can find the Search view's
	 * and Clipper dialog's tables without knowing their layout.
	 */
	private static void tables(Control c, List<Table> into) {
		if (c instanceof Table)
			into.add((Table) c);
		if (c instanceof Composite)
			for (Control child : ((Composite) c).getChildren())
				tables(child, into);
	}

	/** The first word of the text at each match of the search's result page. */
	private static TreeSet<String> matches() throws Exception {
		return Ui.sync(() -> {
			AbstractTextSearchViewPage page = (AbstractTextSearchViewPage) NewSearchUI.getSearchResultView().getActivePage();
			// Ensures the words come from a Clipper result page and not from some other search's
			// page.
			assertEquals("ClipperSearchResultPage", page.getClass().getSimpleName());
			TreeSet<String> words = new TreeSet<>();
			// Only matches in the shared file are read. The TreeSet sorts and de-duplicates, so
			// two matches on P1 still give one word.
			for (Match m : page.getInput().getMatches(file))
				words.add(text.substring(m.getOffset()).split("[ .]")[0]);
			return words;
		});
	}

	/** The view shows the program's paragraphs; moving the caret into one selects it. */
	@Test
	public void programContextShowsTheParagraphAtTheCaret() throws Exception {
		TreeViewer viewer = context();
		List<String> names = Ui.sync(() -> {
			viewer.expandAll();
			List<String> list = new ArrayList<>();
			texts(viewer.getTree().getItems(), list);
			((ITextEditor) page().getActiveEditor()).selectAndReveal(text.indexOf("P2.") + 1, 0);
			return list;
		});
		// containsAll only requires these names, so other nodes in the tree don't fail the check;
		// the full list is printed on failure.
		assertTrue(names.toString(), names.containsAll(Arrays.asList("HCTEST", "PROCEDURE DIVISION", "MAIN-PARA", "P1", "P2")));
		String selected = null;
		// Polls up to 30 times, 200 ms apart, which is about 6 s. The caret was placed one
		// character into "P2.", and the view's selection is read until it is P2.
		for (int i = 0; i < 30 && !"P2".equals(selected); i++) {
			Thread.sleep(200);
			Ui.drain();
			// Zero selected items, or more than one, counts as no selection.
			selected = Ui.sync(() -> viewer.getTree().getSelectionCount() == 1 ? viewer.getTree().getSelection()[0].getText() : null);
		}
		assertEquals("P2", selected);
	}

	/** The Clipper page of the Search dialog on the saved criterion (of PAR) with that predicate, selected. */
	private static Shell clipper(String predicate) throws Exception {
		// The criterion file goes into the plugin's state location under Clipper/ before the
		// dialog opens, so the page can offer it as a saved criterion.
		File criteria = new File(RMWEclipsePlugin.getDefault().getStateLocation().toFile(), "Clipper/HCSearch.xml");
		criteria.getParentFile().mkdirs();
		// Each test supplies only the condition XML, which is spliced in after the PAR entity.
		Files.write(criteria.toPath(), ("<MODELS><MODEL Name=\"COBOL\" ObjectType=\"COBOL\"><CRITERION Name=\"Saved\" Description=\"\" Category=\"\""
				+ " System=\"False\" Modified=\"False\"><ENTITY Name=\"PAR\"/>" + predicate + "</CRITERION></MODEL></MODELS>").getBytes());
		// Queued rather than run in place, because opening the Search dialog does not return until
		// it closes; the loop below waits for its shell instead.
		Ui.display().asyncExec(() -> NewSearchUI.openSearchDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow(),
				"com.garvero.eclipse.frontend.search.ClipperSearchPage"));
		Shell dialog = null;
		// Polls up to 50 times, 200 ms apart, for a visible shell titled Search. If none appears,
		// dialog stays null and the block below fails on it.
		for (int i = 0; i < 50 && dialog == null; i++) {
			Thread.sleep(200);
			dialog = Ui.sync(() -> Arrays.stream(Ui.display().getShells()).filter(s -> s.isVisible() && "Search".equals(s.getText())).findFirst().orElse(null));
		}
		Shell shell = dialog;
		Ui.sync(() -> {
			// The page id given to openSearchDialog should leave the Clipper Search tab selected.
			assertEquals("Clipper Search", Ui.find(shell, CTabFolder.class, null).getSelection().getText());
			Tree tree = Ui.find(shell, Tree.class, null);
			Event e = new Event();
			// The first child of the first root item is taken as the saved criterion. SWT's
			// setSelection fires no listeners, so a Selection event carrying the item is sent by
			// hand.
			e.item = tree.getItem(0).getItem(0);
			tree.setSelection((TreeItem) e.item);
			tree.notifyListeners(SWT.Selection, e);
			return null;
		});
		return shell;
	}

	/**
	 * A saved criterion (paragraphs whose name is like P*), run from the Clipper page, finds P1 and P2;
	 * a double-click on the result in the Search view opens the program with the first match selected.
	 */
	@Test
	public void clipperSearchFindsTheParagraphsOfTheCriterionAndOpensThem() throws Exception {
		// Like P* matches P1 and P2 but not MAIN-PARA.
		Shell shell = clipper("<ATTR Name=\".Name\" Op=\"Like\"><VALUE Value=\"P*\"/></ATTR>");
		Ui.sync(() -> {
			Ui.find(shell, Button.class, "&Search").notifyListeners(SWT.Selection, new Event());
			return null;
		});
		Ui.idle();
		// A sorted set of first words, so [P1, P2] also means no match began on any other word.
		assertEquals("[P1, P2]", matches().toString());
		// The Search view fills its table from the result a moment later, as its update job runs.
		Table results = null;
		// Waits for a table with a single row starting with HCTEST.cbl, the file's row in the
		// result.
		for (int i = 0; i < 50 && results == null; i++) {
			Thread.sleep(200);
			results = Ui.sync(() -> {
				List<Table> tables = new ArrayList<>();
				tables(NewSearchUI.getSearchResultView().getActivePage().getControl(), tables);
				return tables.stream().filter(t -> t.getItemCount() == 1 && t.getItem(0).getText().startsWith("HCTEST.cbl")).findFirst().orElse(null);
			});
		}
		Table table = results;
		Ui.sync(() -> {
			// Editors are closed first, so the editor found active afterwards can only have been
			// opened by the double-click.
			page().closeAllEditors(false);
			Event e = new Event();
			e.item = table.getItem(0);
			table.setSelection(0);
			// DefaultSelection carrying the row is the event SWT sends for a double-click.
			table.notifyListeners(SWT.DefaultSelection, e);
			return null;
		});
		Ui.drain();
		ITextSelection selected = Ui.sync(() -> {
			ITextEditor editor = (ITextEditor) page().getActiveEditor();
			assertEquals(file, editor.getEditorInput().getAdapter(IFile.class));
			return (ITextSelection) editor.getSelectionProvider().getSelection();
		});
		// The selection must begin at P1's header, the first match, and its text must start with
		// "P1.".
		assertTrue(selected.getText(), selected.getOffset() == text.indexOf("P1.") && selected.getText().startsWith("P1."));
	}

	/** An "or" of two names, written on lines of their own, finds just those paragraphs. */
	@Test
	public void clipperOrConditionFindsEitherName() throws Exception {
		// Each condition sits on its own indented line, so the whitespace between elements is part
		// of the criterion the page loads.
		Shell shell = clipper("<COND Type=\"OR\">\n  <ATTR Name=\".Name\" Op=\"Like\"><VALUE Value=\"P1\"/></ATTR>\n"
				+ "  <ATTR Name=\".Name\" Op=\"Like\"><VALUE Value=\"P2\"/></ATTR>\n</COND>");
		Ui.sync(() -> {
			Ui.find(shell, Button.class, "&Search").notifyListeners(SWT.Selection, new Event());
			return null;
		});
		Ui.idle();
		assertEquals("[P1, P2]", matches().toString());
	}

	/** Choosing more constructs keeps a relation (not performed) that they all have (PAR and SECTION are procedures). */
	@Test
	public void clipperConstructsKeepTheRelationTheyShare() throws Exception {
		// A "has not" relation on .Declaration to PERFORM, i.e. paragraphs that are not performed.
		Shell shell = clipper("<REL Name=\".Declaration\" Op=\"has not\"><ENTITY Name=\"PERFORM\"/></REL>");
		List<String> rows = Ui.sync(() -> {
			List<Table> tables = new ArrayList<>();
			tables(shell, tables);
			// The query table is the one whose first row reads "Find " in its second column.
			Table query = tables.stream().filter(t -> t.getItemCount() > 0 && "Find ".equals(t.getItem(0).getText(1))).findFirst().get();
			int row = 0;
			// Scans for the row whose data is "Entities". If there is none, getItem fails once the
			// row index runs past the last row.
			while (!"Entities".equals(query.getItem(row).getData()))
				row++;
			Event e = new Event();
			// A point one pixel into that row: for row 2 with 18-pixel rows, y = 2 * 18 + 1 = 37.
			// The move and up events are both sent at that point.
			e.y = row * query.getItemHeight() + 1;
			query.notifyListeners(SWT.MouseMove, e);
			query.notifyListeners(SWT.MouseUp, e);
			// Searches the tables collected before the events, so the Sections item must already
			// be in one of them; setChecked sends no event.
			tables.stream().flatMap(t -> Arrays.stream(t.getItems())).filter(i -> i.getText().equals("Sections")).findFirst().get().setChecked(true);
			Ui.find(shell, Button.class, "OK").notifyListeners(SWT.Selection, new Event());
			List<String> texts = new ArrayList<>();
			for (TableItem i : query.getItems())
				texts.add(i.getText(1).trim());
			// Closed so that a later test's search for a visible Search shell doesn't pick up this
			// one.
			shell.close();
			return texts;
		});
		// The entity row now covers both constructs, and the relation row still reads "has no
		// related".
		assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Paragraphs and Sections", "has no related")));
	}

	/** A PERFORM's performed procedures (P1 THRU P2), from its context menu, are listed in the Search view. */
	@Test
	public void relatedObjectSearchListsThePerformedParagraphs() throws Exception {
		TreeViewer viewer = context();
		Ui.sync(() -> {
			viewer.expandAll();
			// Items are appended while the list is being walked, so every expanded item is
			// reached; the PERFORM node is selected through its data element.
			List<TreeItem> items = new ArrayList<>(Arrays.asList(viewer.getTree().getItems()));
			for (int i = 0; i < items.size(); i++) {
				items.addAll(Arrays.asList(items.get(i).getItems()));
				if (items.get(i).getText().equals("PERFORM P1 THRU P2"))
					viewer.setSelection(new StructuredSelection(items.get(i).getData()));
			}
			Ui.menu(viewer.getTree().getMenu(), "Performed procedure");
			return null;
		});
		Ui.idle();
		assertEquals("[P1, P2]", matches().toString());
	}
}
