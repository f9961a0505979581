/*
 * Keeps the shared description text in step with the selected search tab. Tab 0 shows the
 * criterion description and allows editing. Tabs 1 and 2 make the text read-only and show the
 * selected construct's description, or clear the text when no construct row is selected.
 */
package com.garvero.eclipse.frontend.search;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

final class ClipperSearchPage$5 extends SelectionAdapter {
    final ClipperSearchPage clipperSearchPage;

    ClipperSearchPage$5(ClipperSearchPage clipperSearchpage) {
        this.clipperSearchPage = clipperSearchpage;
    }

    public void widgetSelected(SelectionEvent evt) {
        switch (clipperSearchPage.searchTabFolder.getSelectionIndex()) {
            // -1 means no tab is selected. That case, and any tab index above 2, leaves the
            // description text unchanged.
            case -1:
                break;
            case 0:
                clipperSearchPage.SetCriterionDescription();
                clipperSearchPage.textDescription.setEditable(true);
                break;
            case 1:
            case 2:
                clipperSearchPage.textDescription.setEditable(false);
                if (clipperSearchPage.tblConstructs.getSelectionIndex() != -1)
                    clipperSearchPage.SetConstructsDescription(clipperSearchPage.tblConstructs.getItem(clipperSearchPage.tblConstructs.getSelectionIndex()));
                else
                    clipperSearchPage.textDescription.setText("");
                break;
        }
    }
}
