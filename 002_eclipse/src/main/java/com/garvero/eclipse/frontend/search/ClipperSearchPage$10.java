/*
 * Runs the criteria tree's context-menu commands by comparing the clicked menu item's visible text
 * with localized resource strings. It then calls the matching search page operation: add a
 * criterion or folder, add a link, delete, rename, copy, paste, save, import, export or restore
 * defaults.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.eclipse.RMWEclipsePlugin;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MenuItem;

final class ClipperSearchPage$10 extends SelectionAdapter {
    final ClipperSearchPage clipperSearchPage;

    ClipperSearchPage$10(ClipperSearchPage clipperSearchpage) {
        this.clipperSearchPage = clipperSearchpage;
    }

    public void widgetSelected(SelectionEvent evt) {
        MenuItem menuItem = (MenuItem) evt.widget;
        // Matching uses the displayed label, so the item text must equal the resource string
        // exactly. An item whose text matches none of the strings falls through every branch and
        // does nothing.
        String strMenuSelected = menuItem.getText();
        // The branches are tested in order and the first match wins. The two add branches differ
        // only in the flag passed to AddCriteriaNode: false for a criterion and true for a folder.
        // Paste calls CopyCriteriaNode with three nulls and false.
        if (strMenuSelected.equals(RMWEclipsePlugin.getResourceString("clipper_new_criterion")))
            clipperSearchPage.AddCriteriaNode(false);
        else if (strMenuSelected.equals(RMWEclipsePlugin.getResourceString("clipper_new_folder")))
            clipperSearchPage.AddCriteriaNode(true);
        else if (strMenuSelected.equals(RMWEclipsePlugin.getResourceString("clipper_new_link")))
            clipperSearchPage.AddLinkNode();
        else if (strMenuSelected.equals(RMWEclipsePlugin.getResourceString("clipper_delete_criterion_or_folder_menu")))
            clipperSearchPage.DeleteCriteriaNode();
        else if (strMenuSelected.equals(RMWEclipsePlugin.getResourceString("clipper_criterion_rename")))
            clipperSearchPage.RenameCriteriaNode();
        else if (strMenuSelected.equals(RMWEclipsePlugin.getResourceString("clipper_copy_criterion_or_folder_menu")))
            clipperSearchPage.CopySelectedNode();
        else if (strMenuSelected.equals(RMWEclipsePlugin.getResourceString("clipper_paste_criterion_or_folder_menu")))
            clipperSearchPage.CopyCriteriaNode(null, null, null, false);
        else if (strMenuSelected.equals(RMWEclipsePlugin.getResourceString("clipper_save_criterion_or_folder_menu")))
            clipperSearchPage.DoSave();
        else if (strMenuSelected.equals(RMWEclipsePlugin.getResourceString("clipper_import_criterion_or_folder_menu")))
            clipperSearchPage.DoImport();
        else if (strMenuSelected.equals(RMWEclipsePlugin.getResourceString("clipper_export_criterion_or_folder_menu")))
            clipperSearchPage.DoExport();
        else if (strMenuSelected.equals(RMWEclipsePlugin.getResourceString("clipper_restore_defaults_menu")))
            clipperSearchPage.RestoreDefaults();
    }
}
