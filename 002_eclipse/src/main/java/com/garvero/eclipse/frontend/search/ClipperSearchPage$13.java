/*
 * On selection, refreshes the criterion panel and then disables the condition pane, in that order,
 * without touching any other page state.
 */
package com.garvero.eclipse.frontend.search;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ClipperSearchPage$13 extends SelectionAdapter {
    final ClipperSearchPage clipperSearchPage;

    ClipperSearchPage$13(ClipperSearchPage clipperSearchpage) {
        this.clipperSearchPage = clipperSearchpage;
    }

    public void widgetSelected(SelectionEvent evt) {
        clipperSearchPage.RefreshCriterionPanel();
        clipperSearchPage.DisableConditionPane();
    }
}
