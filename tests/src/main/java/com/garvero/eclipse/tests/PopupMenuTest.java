package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;
import org.junit.Test;

public class PopupMenuTest {

	/** The project's context menu in the Project Explorer offers the RMW actions. */
	@Test
	public void projectMenuOffersTheRmwActions() throws Exception {
		IProject p = Ui.project("PopupMenuTest");
		List<String> items = Ui.sync(() -> {
			IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("org.eclipse.ui.navigator.ProjectExplorer");
			CommonNavigator nav = (CommonNavigator) view;
			nav.getCommonViewer().refresh();
			nav.getCommonViewer().setSelection(new StructuredSelection(p), true);
			Menu menu = nav.getCommonViewer().getControl().getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			List<String> texts = new ArrayList<>();
			for (MenuItem item : menu.getItems())
				if ("RMW".equals(item.getText())) {
					item.getMenu().notifyListeners(SWT.Show, new Event());
					for (MenuItem action : item.getMenu().getItems())
						texts.add(action.getText());
				}
			menu.notifyListeners(SWT.Hide, new Event());
			return texts;
		});
		assertEquals("[Synchronize..., Verify All, Link..., UnLink]", items.toString());
	}
}
