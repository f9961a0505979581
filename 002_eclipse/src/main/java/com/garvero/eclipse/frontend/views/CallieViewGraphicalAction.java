/*
 * Switches the view to the graphical diagram when its radio button becomes checked. It sets the
 * mode to "g", changes the title image and toolbar, hides the tree and puts the diagram on top of
 * the stack layout. The diagram is redrawn only under the condition checked below.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.eclipse.RMWEclipsePlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;

/**
 * Used to toggle the graphical diagram view
 *
 */
final class CallieViewGraphicalAction extends Action {
    final CallieView callie;

    /**
     * @param view
     * @param graphical
     * @param as_radio_button
     */
    CallieViewGraphicalAction(CallieView view, String graphical, int as_radio_button) {
        super(graphical, as_radio_button);
        this.callie = view;
    }

    /**
     * @see Action#run()
     */
    public void run() {
        // Nothing happens unless this radio button is the one now checked.
        if (callie.graphicalAction.isChecked()) {
            callie.layoutMode = "g";         //$NON-NLS-1$
            callie.setTitleImage(RMWEclipsePlugin.getDefault()
                    .getImage("Callie.gif")); //$NON-NLS-1$
            callie.createToolbar();
            callie.viewer.getControl().setVisible(false);
            callie.stack.topControl = callie.diagram;
            callie.diagram.setVisible(true);
            try {
                // A redraw happens only if the existing diagram belongs to the current object but
                // to a different paragraph. In every other case the diagram already shown is kept.
                if (callie.graphSRntObjectID != null
                        && callie.graphSRntObjectID.equals(callie.currentSRntObjectID)
                        && callie.graphParagraph != null && !callie.graphParagraph.getObjectID().equals(
                            callie.currentParagraph.getObjectID()))
                    callie.drawDiagram();
            } catch (HCException e) {
                // A failed redraw is logged under the plugin's bundle name. The layout switch made
                // above stays in effect.
                RMWEclipsePlugin plugin = RMWEclipsePlugin.getDefault();
                plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(),
                        "Failed to redraw diagram", e)); //$NON-NLS-1$
            }
        }
    }
}
