package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.garvero.eclipse.frontend.util.ReportGenerator;
import com.garvero.eclipse.frontend.util.ReportRecord;
import com.garvero.eclipse.frontend.views.ReportView;

public class ReportViewTest {

	private static final String[][] ROWS = { { "PAYROLL", "1200", "COBOL" }, { "BILLING", "830", "PL/I" }, { "ORDERS", "45", "NATURAL" } };

	/**
	 * A caller's report of three records fills the view's table (Table layout picked from the view
	 * menu); Save As writes them to each format, through the method the Save As action calls for
	 * the chosen extension (the path itself comes from a native file dialog).
	 */
	@Test
	public void showsAReportAndSavesItAsEachFormat() throws Exception {
		File dir = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
		Table table = Ui.sync(() -> {
			ReportView view = (ReportView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(ReportView.ID);
			for (IContributionItem item : view.getViewSite().getActionBars().getMenuManager().getItems())
				if (item instanceof IMenuManager)
					for (IContributionItem layout : ((IMenuManager) item).getItems())
						if ("Table".equals(((ActionContributionItem) layout).getAction().getText())) {
							((ActionContributionItem) layout).getAction().setChecked(true);
							((ActionContributionItem) layout).getAction().run();
						}
			ReportGenerator report = new ReportGenerator("Programs");
			for (String[] row : ROWS) {
				ReportRecord record = report.newRecord();
				record.addField("Name", row[0], null);
				record.addField("Lines", row[1], null);
				record.addField("Language", row[2], null);
			}
			view.showReport(report);
			for (String[] save : new String[][] { { "html", "HTML" }, { "csv", "CSV" }, { "txt", "Text" }, { "xls", "Excel" }, { "rtf", "Word" } }) {
				Method m = ReportView.class.getDeclaredMethod("saveTo" + save[1], File.class);
				m.setAccessible(true);
				m.invoke(view, new File(dir, "programs." + save[0]));
			}
			Field viewer = ReportView.class.getDeclaredField("tableViewer");
			viewer.setAccessible(true);
			return ((TableViewer) viewer.get(view)).getTable();
		});
		String[][] shown = Ui.sync(() -> {
			String[][] cells = new String[table.getItemCount()][table.getColumnCount()];
			for (int i = 0; i < cells.length; i++)
				for (int j = 0; j < cells[i].length; j++)
					cells[i][j] = table.getItem(i).getText(j);
			return cells;
		});
		assertEquals(ROWS.length, shown.length);
		for (int i = 0; i < ROWS.length; i++)
			assertEquals(String.join("|", ROWS[i]), String.join("|", shown[i]));
		for (String ext : new String[] { "html", "csv", "txt", "xls", "rtf" }) {
			String saved = Files.readString(new File(dir, "programs." + ext).toPath());
			for (String[] row : ROWS)
				assertTrue(ext + " holds " + row[0], Pattern.compile(String.join(".*?", row), Pattern.DOTALL).matcher(saved).find());
		}
		// The text file is fixed-width: each column starts at the same place on every row, the header's
		// too, and a number (right-aligned) stays apart from the text after it.
		String text = Files.readString(new File(dir, "programs.txt").toPath());
		String payroll = text.lines().filter(l -> l.startsWith("PAYROLL")).findFirst().get();
		int column = payroll.indexOf("COBOL");
		assertEquals(column, text.lines().filter(l -> l.startsWith("BILLING")).findFirst().get().indexOf("PL/I"));
		assertEquals(column, text.lines().filter(l -> l.startsWith("Name")).findFirst().get().indexOf("Language"));
		assertTrue(payroll, payroll.contains("1200 "));
		// Once the report is cleared, Filters has no columns of a report to choose from and does nothing.
		Ui.sync(() -> {
			ReportView view = (ReportView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView(ReportView.ID);
			view.showReport(null);
			Field filters = ReportView.class.getDeclaredField("filtersAction");
			filters.setAccessible(true);
			((Action) filters.get(view)).run();
			return null;
		});
	}
}
