/*
 * On every key release in the description text, marks the search page as modified, enables item 4
 * of both the toolbar and the criteria context menu, and copies the current text into
 * strStoreCritDescr.
 */
package com.garvero.eclipse.frontend.search;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;

final class ClipperSearchPage$11 extends KeyAdapter {
    final ClipperSearchPage clipperSearchPage;

    ClipperSearchPage$11(ClipperSearchPage clipperSearchpage) {
        this.clipperSearchPage = clipperSearchpage;
    }

    public void keyReleased(KeyEvent evt) {
        clipperSearchPage.bModified = true;
        clipperSearchPage.toolBar.getItem(4).setEnabled(true);
        clipperSearchPage.critTreeContextMenu.getItem(4).setEnabled(true);
        clipperSearchPage.strStoreCritDescr = clipperSearchPage.textDescription.getText();
    }
}
