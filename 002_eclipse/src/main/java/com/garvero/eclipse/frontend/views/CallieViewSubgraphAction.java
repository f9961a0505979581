package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

/**
 * This action selects the subgraph generated from the selected node.
 *
 * <P>
 * The subgraph generated from the selection will be all the directed edges that
 * can be traversed from the selected node either directly or indirectly.</P>
 *
 */
final class CallieViewSubgraphAction extends Action {
    final CallieView callie;

    /**
     * @param view
     */
    CallieViewSubgraphAction(CallieView view, String subGraph) {
        super(subGraph);
        this.callie = view;
    }

    /**
     * @see Action#run()
     */
    public void run() {
        // The view computes and selects the subgraph; this action only forwards the press.
        callie.showSubgraph();
    }
}
