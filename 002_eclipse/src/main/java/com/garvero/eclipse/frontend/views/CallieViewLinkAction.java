/*
 * Keeps the view's link-with-editor flag in step with its check box. When linking is switched on,
 * it takes the active page's selection and syncs the view from it.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.eclipse.RMWEclipsePlugin;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Used to toggle linking with the editor
 *
 */
final class CallieViewLinkAction extends Action {
    final CallieView callie;

    /**
     * @param view
     * @param linkwitheditor
     * @param as_check_box
     */
    CallieViewLinkAction(CallieView view, String linkwitheditor, int as_check_box) {
        super(linkwitheditor, as_check_box);
        this.callie = view;
    }

    /**
     * @see Action#run()
     */
    public void run() {
        // Unchecking only clears the flag; nothing else is done.
        callie.linkWithEditor = isChecked();
        if (callie.linkWithEditor) {
            IWorkbenchPage p = RMWEclipsePlugin.getActivePage();
            callie.currentSelection = p.getSelection();
            if (callie.currentSelection != null) {
                // Structured selections come from other views, while text selections come from an
                // editor. Any other selection kind is stored but ignored.
                if (callie.currentSelection instanceof StructuredSelection) {
                    callie.setSelectionFromOtherParts();
                } else {
                    if (callie.currentSelection instanceof ITextSelection) {
                        callie.setSelectionFromEditor();
                    }
                }
            }
        }
    }
}
