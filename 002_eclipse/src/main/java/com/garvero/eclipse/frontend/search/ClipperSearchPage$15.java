/*
 * Handles a selection by refreshing the criterion panel first and disabling the condition pane
 * second; this is the same two-step sequence used by the other refresh handler.
 */
package com.garvero.eclipse.frontend.search;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ClipperSearchPage$15 extends SelectionAdapter {
    final ClipperSearchPage clipperSearchPage;

    ClipperSearchPage$15(ClipperSearchPage clipperSearchpage) {
        this.clipperSearchPage = clipperSearchpage;
    }

    public void widgetSelected(SelectionEvent evt) {
        clipperSearchPage.RefreshCriterionPanel();
        clipperSearchPage.DisableConditionPane();
    }
}
