/*
 * Passes every selection on the widget it is attached to straight to the search page's
 * selectTreeViewerCriteria; it keeps only a reference to that page and no state of its own.
 */
package com.garvero.eclipse.frontend.search;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ClipperSearchPage$1 extends SelectionAdapter {
    final ClipperSearchPage clipperSearchPage;

    ClipperSearchPage$1(ClipperSearchPage clipperSearchpage) {
        this.clipperSearchPage = clipperSearchpage;
    }

    public void widgetSelected(SelectionEvent evt) {
        clipperSearchPage.selectTreeViewerCriteria();
    }
}
