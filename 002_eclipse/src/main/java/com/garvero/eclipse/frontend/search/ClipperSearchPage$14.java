/*
 * Switches the condition editor between attribute and relation mode when the condition combo
 * changes. Index 0 shows the attribute table and hides the negation checkbox. Any other index
 * shows the relation table and the negation checkbox, and relabels the group box to match.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.eclipse.RMWEclipsePlugin;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ClipperSearchPage$14 extends SelectionAdapter {
    final ClipperSearchPage clipperSearchPage;

    ClipperSearchPage$14(ClipperSearchPage clipperSearchpage) {
        this.clipperSearchPage = clipperSearchpage;
    }

    public void widgetSelected(SelectionEvent evt) {
        if (clipperSearchPage.cmbCondition.getSelectionIndex() == 0) {
            clipperSearchPage.tblConditionAttrs.setVisible(true);
            clipperSearchPage.tblConditionRels.setVisible(false);
            clipperSearchPage.btnConditionNegation.setVisible(false);
            clipperSearchPage.grpCondition.setText(RMWEclipsePlugin.getResourceString("clipper_condition_attrtype"));
            // If a row is already selected in the table now shown, it is handled again so the
            // dependent controls follow that row. With no selection (-1), the mode switch is all
            // that happens.
            if (clipperSearchPage.tblConditionAttrs.getSelectionIndex() != -1)
                clipperSearchPage.HandleConditionTableSelection(clipperSearchPage.tblConditionAttrs.getItem(clipperSearchPage.tblConditionAttrs.getSelectionIndex()));
        } else {
            clipperSearchPage.tblConditionRels.setVisible(true);
            clipperSearchPage.tblConditionAttrs.setVisible(false);
            clipperSearchPage.btnConditionNegation.setVisible(true);
            // Entering relation mode always clears negation, so an earlier checked state, which
            // the confirm handler turns into Op hasno, is not carried over.
            clipperSearchPage.btnConditionNegation.setSelection(false);
            clipperSearchPage.grpCondition.setText(RMWEclipsePlugin.getResourceString("clipper_condition_reltype"));
            if (clipperSearchPage.tblConditionRels.getSelectionIndex() != -1)
                clipperSearchPage.HandleConditionTableSelection(clipperSearchPage.tblConditionRels.getItem(clipperSearchPage.tblConditionRels.getSelectionIndex()));
        }
    }
}
