package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

/**
 * This action selects the subtree generated from the selected node.
 *
 * <P>
 * The subtree generated from the selection will be all the outward edges that
 * can be traversed form the selected node either directly or indirectly.</P>
 *
 */
final class CallieViewSubtreeAction extends Action {
    final CallieView callie;

    /**
     * @param view
     */
    CallieViewSubtreeAction(CallieView view, String subTree) {
        super(subTree);
        this.callie = view;
    }

    /**
     * @see Action#run()
     */
    public void run() {
        // The view computes and selects the subtree; this action only forwards the press.
        callie.showSubtree();
    }
}
