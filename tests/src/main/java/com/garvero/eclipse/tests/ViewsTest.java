/*
 * Opens each frontend view by id on the UI thread. It checks that hiding the Data Flow view
 * removes it from RMWModel's private elementChangedListeners array, which is read by reflection.
 * It also opens the search dialog on the Clipper page. Because that dialog is modal, it is opened
 * with asyncExec, and the test thread polls for a visible shell titled Search instead of blocking.
 */
package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.garvero.eclipse.model.RMWModel;

public class ViewsTest {

	/**
	 * Simple class names of the views: each is appended to the frontend.views package to form the
	 * view id, and is also compared with the opened part's class name.
	 */
	private static final String[] VIEWS = { "RepositoryView", "ProgramContextView", "CallieView", "DataFlowView", "ReportView" };

	/** Each view opens by its id (a view that fails to open comes back as an error part). */
	@Test
	public void eachViewOpensFromTheRegistry() throws Exception {
		for (String name : VIEWS) {
			String opened = Ui.sync(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("com.garvero.eclipse.frontend.views." + name).getClass().getSimpleName());
			assertEquals(name, opened);
		}
	}

	/** A closed Data Flow view is no longer among the model's change listeners. */
	@Test
	public void closedDataFlowViewStopsListening() throws Exception {
		boolean listening = Ui.sync(() -> {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IViewPart view = page.showView("com.garvero.eclipse.frontend.views.DataFlowView");
			page.hideView(view);
			// This name must match RMWModel's private field; after a rename, getDeclaredField
			// throws NoSuchFieldException.
			Field listeners = RMWModel.class.getDeclaredField("elementChangedListeners");
			listeners.setAccessible(true);
			return Arrays.asList((Object[]) listeners.get(RMWModel.getRMWModel())).contains(view);
		});
		assertFalse(listening);
	}

	@Test
	public void searchDialogOffersTheClipperPage() throws Exception {
		Ui.display().asyncExec(() -> NewSearchUI.openSearchDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow(),
				"com.garvero.eclipse.frontend.search.ClipperSearchPage"));
		Shell dialog = null;
		// Polls up to 50 times at 200 ms, about 10 seconds, for the dialog to appear.
		for (int i = 0; i < 50 && dialog == null; i++) {
			Thread.sleep(200);
			dialog = Ui.sync(() -> {
				for (Shell s : Ui.display().getShells())
					if (s.isVisible() && "Search".equals(s.getText()))
						return s;
				return null;
			});
		}
		assertNotNull(dialog);
		Shell shell = dialog;
		String selected = Ui.sync(() -> {
			String text = Ui.find(shell, CTabFolder.class, null).getSelection().getText();
			// Closes the dialog on the UI thread, so later tests do not run behind a modal dialog.
			shell.close();
			return text;
		});
		assertEquals("Clipper Search", selected);
	}
}
