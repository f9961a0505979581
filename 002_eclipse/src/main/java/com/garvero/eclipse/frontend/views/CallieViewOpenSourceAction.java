/*
 * Opens the source file behind the selected element and highlights the element's text. The first
 * selected HyperviewElement's object gives a filename, which the view's context turns into a file.
 * An editor already open on that file is brought to the front; if there is none, a new one is
 * opened. If the editor is a text editor, the element's range is then selected.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.model.HyperviewElement;
import com.garvero.eclipse.model.RMWModel;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Opens the program source in an editor
 *
 */
final class CallieViewOpenSourceAction extends Action {
    final CallieView callie;

    /**
     * @param view
     */
    CallieViewOpenSourceAction(CallieView view) {
        this.callie = view;
    }

    /**
     * @see Action#run()
     */
    public void run() {
        ISelection selection = callie.getSelection();
        // The view's selection is cast to a structured selection.
        Object obj = ((IStructuredSelection) selection).getFirstElement();
        if (obj instanceof HyperviewElement) {
            Object fileInput = null;
            HCObject hcObj = null;
            try {
                hcObj = ((HyperviewElement) obj).getHCObject();
                // With no object or no context, fileInput stays null and nothing is opened.
                if (hcObj != null && callie.ctx != null) {
                    // The filename is lowercased before it is looked up in the context.
                    String filename = hcObj.getFilename().toLowerCase();
                    fileInput = callie.ctx.getFileInfo(filename).getIFile();
                }
            } catch (HCException e) {
                RMWEclipsePlugin.log(e);
            }
            if (fileInput != null) {
                IEditorReference[] editors;
                IEditorPart editorpart = null;

                IWorkbenchPage p = RMWEclipsePlugin.getActivePage();
                if (p != null) {
                    editors = p.getEditorReferences();

                    // Reuse an editor that is already open on the file
                    for (int i = 0; i < editors.length; i++) {
                        // getEditor(false) asks for the editor without restoring it. An editor
                        // that has not been restored yields no part here.
                        editorpart = editors[i].getEditor(false);
                        Object editorfile = RMWModel.getRMWModel().checkEditorInput(
                                editorpart);
                        if (editorfile != null && editorfile.equals(fileInput)) {
                            break;
                        }
                        // Clearing on a mismatch means editorpart is non-null after the loop only
                        // when a matching editor was found.
                        editorpart = null;
                    }

                    if (editorpart != null) {
                        p.bringToTop(editorpart);
                    }
                }

                // A new editor is opened only when no open editor showed the file.
                if (editorpart == null && p != null) {
                    try {
                        editorpart = RMWModel.getRMWModel().openEditor(p,
                                fileInput, false);
                    } catch (PartInitException pe) {
                        RMWEclipsePlugin.log(pe);
                    }

                }

                // Editors that are not text editors are opened or raised, but no range is
                // selected.
                if (editorpart != null && editorpart instanceof ITextEditor) {
                    ITextEditor ite = (ITextEditor) editorpart;
                    try {
                        // The end offset is inclusive, hence the +1. For example, fromSel 100 and
                        // toSel 149 give a length of 50.
                        ite.selectAndReveal(hcObj.getFromSel(), hcObj.getToSel()
                                - hcObj.getFromSel() + 1);
                    } catch (HCException e) {
                        RMWEclipsePlugin.log(
                                RMWEclipsePlugin.getResourceString("CallieView_createGeneralActions_logmsg"), e); //$NON-NLS-1$
                    }
                }
            }
        }
    }
}
