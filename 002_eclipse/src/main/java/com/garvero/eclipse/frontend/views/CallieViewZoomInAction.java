/*
 * Raises the view's zoom by 10 points and updates the combo and the scale.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

/**
 * Increases the diagram zoom by 10%, up to 300%
 *
 */

final class CallieViewZoomInAction extends Action {
    final CallieView callie;

    /**
     * @param view
     */
    CallieViewZoomInAction(CallieView view) {
        this.callie = view;
    }

    /**
     * @see Action#run()
     */
    public void run() {
        if (callie.zoomLevel + 10 <= 300) {
            // The flag makes the modify listener ignore the setText below. It is cleared again
            // once scaling is done.
            callie.zoomAction = true;
            callie.zoomLevel = callie.zoomLevel + 10;
            String data = String.valueOf(callie.zoomLevel);
            callie.combo.setText(data + "%"); //$NON-NLS-1$
            callie.combo.setData(data);
            callie.handleScale();
            callie.zoomAction = false;
        }
    }
}
