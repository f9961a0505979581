package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

/**
 * Refresh the diagram based on the new configuration
 *
 */
final class CallieViewRefreshAction extends Action {
    final CallieView callie;

    /**
     * @param view
     * @param graphic
     */
    CallieViewRefreshAction(CallieView view, String graphic) {
        super(graphic);
        this.callie = view;
    }

    /**
     * @see Action#run()
     */
    public void run() {
        // Only the diagram ("g") and tree ("h") modes are refreshed; any other mode does nothing.
        if (callie.layoutMode.equals("g")) { //$NON-NLS-1$
            callie.drawDiagram();
        } else if (callie.layoutMode.equals("h")) { //$NON-NLS-1$
            callie.buildTree();
        }
    }
}
