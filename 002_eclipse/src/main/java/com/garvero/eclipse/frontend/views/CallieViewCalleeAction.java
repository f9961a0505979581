package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

/**
 * Handles the callee hierarchy button
 *
 */
final class CallieViewCalleeAction extends Action {
    final CallieView callie;

    /**
     * @param view
     * @param hyperview
     */
    CallieViewCalleeAction(CallieView view, String hyperview) {
        // The string becomes the action's text on its button or menu item.
        super(hyperview);
        this.callie = view;
    }

    /**
     * @see Action#run()
     */
    public void run() {
        callie.showCalleeHierarchy();
    }
}
