/*
 * Turns edits of the zoom combo into a new zoom level. It saves the old combo data for the key
 * listener, parses a "%" value, and rescales.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

/**
 * Listens for changes to the zoom combo and sets data
 *
 */
final class CallieViewZoomModifyListener implements ModifyListener {
    final CallieViewZoomControl control;

    /**
     * @param control
     */
    CallieViewZoomModifyListener(CallieViewZoomControl control) {
        this.control = control;
    }

    /**
     * @see ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
     */
    public void modifyText(ModifyEvent e) {
        // Changes made by the zoom in and out actions set this flag and are skipped.
        if (!control.callie.zoomAction) {
            // The old data is saved before being overwritten, so the key listener can step from
            // it.
            control.callie.prevData = (String) control.callie.combo.getData();
            String text = control.callie.combo.getText();
            int newzoom = 0;
            if (text.endsWith("%")) { //$NON-NLS-1$
                try {
                    // "150%" gives 150. Text that cannot be parsed leaves newzoom at 0, and the
                    // level stays as it was.
                    newzoom = Integer.parseInt(text.substring(0, text.length() - 1));
                } catch (NumberFormatException nfe) {
                }
            }
            control.callie.zoomLevel = (newzoom > 0) ? newzoom : control.callie.zoomLevel;
            control.callie.combo.setData(String.valueOf(control.callie.zoomLevel));
            control.callie.handleScale();
        }
    }
}
