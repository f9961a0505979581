/*
 * Adds the zoom combo to the view's toolbar. It builds a small toolbar holding a CCombo filled
 * with the preset zoom items, stores the combo on the view, and attaches the modify and key
 * listeners that turn combo changes into scaling.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Controls the zoom function used in the diagram view
 *
 */
final class CallieViewZoomControl extends ControlContribution {

    final CallieView callie;

    /**
     * @param view
     * @param string
     */
    CallieViewZoomControl(CallieView view, String string) {
        super(string);
        this.callie = view;
    }

    /**
     * @see ControlContribution#createControl(org.eclipse.swt.widgets.Composite)
     */
    public Control createControl(Composite parent) {
        // The combo sits inside its own flat toolbar laid out in a row, and that toolbar is what
        // gets contributed.
        ToolBar tb = new ToolBar(parent, SWT.FLAT | SWT.HORIZONTAL);
        RowLayout rowLayout = new RowLayout();
        tb.setLayout(rowLayout);
        // Fixed combo size of 40 by 15 pixels.
        RowData rd = new RowData(40, 15);
        // The combo is stored on the view so the zoom actions and listeners can read and set it.
        callie.combo = new CCombo(tb, SWT.FLAT);
        callie.combo.setLayoutData(rd);
        callie.combo.setItems(CallieView.zoomItems);
        // The listeners get this control and reach the view through it.
        callie.combo.addModifyListener(new CallieViewZoomModifyListener(
                this));
        callie.combo.addKeyListener(new CallieViewZoomKeyListener(this));
        return tb;
    }
}
