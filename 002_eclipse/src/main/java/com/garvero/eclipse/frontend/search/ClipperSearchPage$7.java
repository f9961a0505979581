/*
 * Passes the row named by each selection event to the search page's HandleConditionTableSelection,
 * the same method the condition-mode switch calls for a row that is already selected.
 */
package com.garvero.eclipse.frontend.search;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableItem;

final class ClipperSearchPage$7 extends SelectionAdapter {
    final ClipperSearchPage clipperSearchPage;

    ClipperSearchPage$7(ClipperSearchPage clipperSearchpage) {
        this.clipperSearchPage = clipperSearchpage;
    }

    public void widgetSelected(SelectionEvent evt) {
        TableItem tableItem = (TableItem) evt.item;
        clipperSearchPage.HandleConditionTableSelection(tableItem);
    }
}
