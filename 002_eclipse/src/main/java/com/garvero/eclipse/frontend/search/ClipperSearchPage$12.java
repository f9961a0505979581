/*
 * Reloads the criteria view from the model. If there are unsaved edits, it first offers to save
 * them. It then rebuilds the criteria tree under its first top-level item, refills the constructs
 * table and scope information, and returns the panes and the tab folder to their starting state.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWUtil;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ClipperSearchPage$12 extends SelectionAdapter {
    final ClipperSearchPage clipperSearchPage;

    ClipperSearchPage$12(ClipperSearchPage clipperSearchpage) {
        this.clipperSearchPage = clipperSearchpage;
    }

    public void widgetSelected(SelectionEvent evt) {
        // The && short-circuits, so the save question appears only when bModified is set.
        // Declining the save still goes on to reload.
        if (clipperSearchPage.bModified &&
                RMWUtil.displayQuestionDialog(
                        RMWEclipsePlugin.getResourceString("clipper_save_criterion_dialog")
                )
                ) {
            clipperSearchPage.DoSave();
        }
        // The hourglass cursor set on the parent covers the whole rebuild; the arrow cursor is
        // restored as the last step.
        clipperSearchPage.scontainer.setPerformActionEnabled(false);
        clipperSearchPage.getControl().getParent().setCursor(clipperSearchPage.hourGlassCursor);
        // setModelNode runs before the tree is cleared and refilled, because the populate call
        // reads nodeModel.
        clipperSearchPage.setModelNode();
        // Requires the criteria tree to have at least one top-level item; both the clear and the
        // repopulation work on that first item.
        clipperSearchPage.ClearTree(clipperSearchPage.treeViewerCriteria.getItems()[0]);
        clipperSearchPage.PopulateCriteriaTree(RMWEclipsePlugin.getResourceString("clipper_search_tabs_general"), clipperSearchPage.nodeModel, clipperSearchPage.treeViewerCriteria.getItems()[0]);
        clipperSearchPage.PopulateConstructsTable();
        clipperSearchPage.setScopeInformation();
        clipperSearchPage.DisableConditionPane();
        clipperSearchPage.constructsPane.setEnabled(true);
        clipperSearchPage.DisableConstrCondControls();
        clipperSearchPage.searchTabFolder.setSelection(0);
        clipperSearchPage.getControl().getParent().setCursor(clipperSearchPage.arrowCursor);
    }
}
