package com.garvero.eclipse.frontend.views;

import com.garvero.eclipse.RMWEclipsePlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;

/**
 * Used to toggle hierarchical tree view
 *
 */
final class CallieViewHierarchicalAction extends Action {
    final CallieView callie;

    /**
     * @param view
     * @param hierarchical
     * @param as_radio_button
     */
    CallieViewHierarchicalAction(CallieView view, String hierarchical, int as_radio_button) {
        super(hierarchical, as_radio_button);
        this.callie = view;
    }

    /**
     * @see Action#run()
     */
    public void run() {
        try {
            // Acts only when this radio button became checked.
            if (callie.hierarchicalAction.isChecked()) {
                callie.layoutMode = "h"; //$NON-NLS-1$
                callie.setTitleImage(RMWEclipsePlugin.getDefault()
                        .getImage("call_hierarchy.gif")); //$NON-NLS-1$
                callie.createToolbar();
                callie.diagram.setVisible(false);
                callie.stack.topControl = callie.viewer.getControl();
                callie.viewer.getControl().setVisible(true);
                // The tree is rebuilt on every switch. Any exception is logged and skips the remaining
                // steps.
                callie.buildTree();
            }
        } catch (Exception e) {
            RMWEclipsePlugin plugin = RMWEclipsePlugin.getDefault();
            plugin.getLog().log(new Status(IStatus.ERROR, plugin.getBundle().getSymbolicName(),
                    "Failed to switch to hierarchical layout", e)); //$NON-NLS-1$
        }
    }
}
