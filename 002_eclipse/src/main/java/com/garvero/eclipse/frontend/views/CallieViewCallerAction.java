package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

/**
 * Handles the caller hierarchy button
 *
 */
final class CallieViewCallerAction extends Action {
    final CallieView callie;

    /**
     * @param view
     * @param callerHierarchy
     */
    CallieViewCallerAction(CallieView view, String callerHierarchy) {
        super(callerHierarchy);
        this.callie = view;
    }

    /**
     * @see org.eclipse.jface.action.Action#run()
     */
    public void run() {
        // The view builds the caller hierarchy; this action only forwards the press.
        callie.showCallerHierarchy();
    }
}
