/*
 * Lowers the view's zoom by 10 points and updates the combo and the scale.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

/**
 * Decreases the diagram zoom by 10%, down to 20%
 *
 */

final class CallieViewZoomOutAction extends Action {
    final CallieView callie;

    /**
     * @param view
     */
    CallieViewZoomOutAction(CallieView view) {
        this.callie = view;
    }

    /**
     * @see Action#run()
     */
    public void run() {
        // A step that would go below 20 is refused. For example, at 25 the zoom stays at 25 rather
        // than dropping to 15.
        if (callie.zoomLevel - 10 >= 20) {
            callie.zoomAction = true;
            callie.zoomLevel = callie.zoomLevel - 10;
            String data = String.valueOf(callie.zoomLevel);
            callie.combo.setText(data + "%"); //$NON-NLS-1$
            callie.combo.setData(data);
            callie.handleScale();
            callie.zoomAction = false;
        }

    }
}
