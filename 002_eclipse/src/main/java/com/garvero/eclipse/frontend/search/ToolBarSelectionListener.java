/*
 * Dispatches clicks on the search page toolbar to page actions. It compares the clicked item's
 * tooltip with localized resource strings, so the tooltips must be built from the same resource
 * keys.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.eclipse.RMWEclipsePlugin;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

final class ToolBarSelectionListener extends SelectionAdapter {
	final ClipperSearchPage searchPage;

	ToolBarSelectionListener(ClipperSearchPage searchPage) {
		this.searchPage = searchPage;
	}

	public void widgetSelected(SelectionEvent e) {
		// Get the selected tool item of the search page
		ToolItem nodeItem = (ToolItem) e.widget;

		// The tooltip text identifies the action of the item
		String strTp = nodeItem.getToolTipText();
		// The first matching string wins. A tooltip that matches none of them does nothing. Paste
		// calls CopyCriteriaNode with null arguments and false, and the two new-node actions
		// differ only in the flag passed.
		if (strTp.equals(RMWEclipsePlugin.getResourceString("clipper_new_criterion")))
			searchPage.AddCriteriaNode(false);
		else if (strTp.equals(RMWEclipsePlugin.getResourceString("clipper_new_folder")))
			searchPage.AddCriteriaNode(true);
		else if (strTp.equals(RMWEclipsePlugin.getResourceString("clipper_new_link")))
			searchPage.AddLinkNode();
		else if (strTp.equals(RMWEclipsePlugin.getResourceString("clipper_delete_criterion_or_folder")))
			searchPage.DeleteCriteriaNode();
		else if (strTp.equals(RMWEclipsePlugin.getResourceString("clipper_save_criterion_or_folder")))
			searchPage.DoSave();
		else if (strTp.equals(RMWEclipsePlugin.getResourceString("clipper_copy_criterion_or_folder")))
			searchPage.CopySelectedNode();
		else if (strTp.equals(RMWEclipsePlugin.getResourceString("clipper_paste_criterion_or_folder")))
			searchPage.CopyCriteriaNode(null,null,null,false);
		else if (strTp.equals(RMWEclipsePlugin.getResourceString("clipper_import_criterion_or_folder")))
			searchPage.DoImport();
		else if (strTp.equals(RMWEclipsePlugin.getResourceString("clipper_export_criterion_or_folder")))
			searchPage.DoExport();
		else if (strTp.equals(RMWEclipsePlugin.getResourceString("clipper_restore_defaults")))
			searchPage.RestoreDefaults();
	}
}
