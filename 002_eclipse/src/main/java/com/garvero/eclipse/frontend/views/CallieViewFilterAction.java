/*
 * Opens the filter dialog and applies the chosen filters to the view. When the checked entries
 * differ from the current ones, it stores them, sets the view's GOTO, PERFORM, FOLLOWS and
 * merge-links flags from them, and redraws the diagram or rebuilds the tree for the current layout
 * mode. The redraw happens only while the view is linked with the editor.
 */
package com.garvero.eclipse.frontend.views;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * Used to toggle GOTO, PERFORM, FOLLOWS display
 *
 */
final class CallieViewFilterAction extends Action {
    final CallieView callie;
    private final ListSelectionDialog dialog;

    /**
     * @param view
     * @param filters
     * @param dialog
     */
    CallieViewFilterAction(CallieView view, String filters,
            ListSelectionDialog dialog) {
        super(filters);
        this.callie = view;
        this.dialog = dialog;
    }

    /**
     * @see Action#run()
     */
    public void run() {
        dialog.open();
        // Cancelling the dialog leaves filters and flags unchanged.
        if (dialog.getReturnCode() == Window.OK) {
            List result = Arrays.asList(dialog.getResult());
            // List equality depends on order, so the same entries in a different order also count
            // as a change.
            if (!callie.filterSelection.equals(result)) {
                callie.filterSelection.clear();
                callie.filterSelection.addAll(result);
                // Each flag is tied to one fixed position in filterElements, from 0 to 3.
                callie.showGOTO = callie.filterSelection.contains(CallieView.filterElements[0]);
                callie.showPERFORM = callie.filterSelection.contains(CallieView.filterElements[1]);
                callie.showFOLLOWS = callie.filterSelection.contains(CallieView.filterElements[2]);
                callie.mergeLinks = callie.filterSelection.contains(CallieView.filterElements[3]);
                // The tree refresh is forced for this redraw. The old value comes back only after
                // a tree rebuild; in graphical mode, or when unlinked, it stays true.
                boolean restoreHierarchical = callie.forceTreeRefresh;
                callie.forceTreeRefresh = true;
                if (!callie.linkWithEditor) {
                    return;
                }
                if (callie.layoutMode.equals("g")) { //$NON-NLS-1$
                    callie.drawDiagram();
                } else if (callie.layoutMode.equals("h")) { //$NON-NLS-1$
                    callie.buildTree();
                    callie.forceTreeRefresh = restoreHierarchical;
                }
            }
        }
    }
}
