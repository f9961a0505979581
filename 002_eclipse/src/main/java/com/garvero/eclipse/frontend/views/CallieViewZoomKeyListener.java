/*
 * Moves the zoom to a neighbouring preset with the arrow keys, then rescales when the key is
 * released. It starts from the previous combo data saved by the modify listener and finds where
 * that value falls among the zoomData presets.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;

/**
 * Steps the zoom combo to the neighbouring preset with the arrow keys
 *
 */
final class CallieViewZoomKeyListener implements KeyListener {
    final CallieViewZoomControl control;

    /**
     * @param control
     */
    CallieViewZoomKeyListener(CallieViewZoomControl control) {
        this.control = control;
    }

    /**
     * @see KeyListener#keyPressed(org.eclipse.swt.events.KeyEvent)
     */
    public void keyPressed(KeyEvent e) {
        int d = 0;
        boolean found = false;
        int i = 0;
        try {
            // If prevData is null or not a number, parseInt throws and the key is ignored.
            d = Integer.parseInt(control.callie.prevData);
            // The scan stops on an exact match or on the first larger preset, so i becomes the
            // insertion index. For presets {50,100,150} and d=120, i ends at 2.
            for (i = 0; i < CallieView.zoomData.length; i++) {
                int n = CallieView.zoomData[i];
                if (d == n) {
                    found = true;
                    break;
                } else if (d > n) {
                    continue;
                } else if (d < n) {
                    break;
                }
            }
        } catch (NumberFormatException nfe) {
            return;
        }

        // For a value between presets, Down selects the preset at i and Up the one at i-1. With
        // d=120 that gives 150 and 100. When d is above every preset, Down does nothing.
        if (!found) {
            if (e.keyCode == SWT.ARROW_DOWN && i < CallieView.zoomData.length) {
                control.callie.combo.select(i);
                control.callie.combo.setData(String.valueOf(CallieView.zoomData[i]));
            }
            if (e.keyCode == SWT.ARROW_UP && i > 0) {
                control.callie.combo.select(i - 1);
                control.callie.combo.setData(String.valueOf(CallieView.zoomData[i - 1]));
            }
        }
        // Text without a trailing "%" leaves newzoom at 0, so the current zoom level is kept.
        if (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP) {
            String text = control.callie.combo.getText();
            int newzoom = 0;
            if (text.endsWith("%")) { //$NON-NLS-1$
                newzoom = Integer.parseInt(text.substring(0, text.length() - 1));
            } else {
                if (text.equals("Page")) { //$NON-NLS-1$
                }
            }
            control.callie.zoomLevel = (newzoom > 0) ? newzoom : control.callie.zoomLevel;
        }
    }

    /**
     * @see KeyListener#keyReleased(org.eclipse.swt.events.KeyEvent)
     */
    public void keyReleased(KeyEvent e) {
        // Every key release, not only arrow keys, stores the level as combo data and rescales.
        control.callie.combo.setData(String.valueOf(control.callie.zoomLevel));
        control.callie.handleScale();
    }
}
