/*
 * Opens the source file of the selected tree node in an editor and highlights the node's text
 * range. The node's file name is lowercased and looked up in the view's ctx. An editor already
 * open on that file is brought to the top; otherwise a new one is opened through RMWModel. Only
 * text editors receive the highlighted range.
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

final class OpenEditorAction extends Action {		
		final ProgramContextView view;
		
		OpenEditorAction(ProgramContextView view){
			this.view = view;
		}
		public void run() {
			ISelection selection = view.viewer.getSelection();
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if (obj instanceof HyperviewElement){				
				Object fileInput = null;
				try {
					String filename=((HyperviewElement)obj).getHCObject().getFilename().toLowerCase();
					// A name missing from ctx leaves fileInput null, which ends the action.
					if (view.ctx.getFileInfo(filename) != null)
						fileInput = view.ctx.getFileInfo(filename).getIFile();
					else
						fileInput = null;
				} catch (HCException e) {
					RMWEclipsePlugin.log(e);
				}
				if (fileInput != null){
					IEditorPart editorpart = null;
					
					IWorkbenchPage p;
					p = RMWEclipsePlugin.getActivePage();
					if (p != null){
					
						// editorpart is reset after each miss, so after the loop it is non-null
						// only for an editor whose input equals the file. getEditor(false) does
						// not restore an editor, so an unrestored one yields null here.
						IEditorReference[] editors = p.getEditorReferences();					
						for (int i = 0; i < editors.length; i++){
							editorpart = editors[i].getEditor(false);
							Object editorfile = 
								RMWModel.getRMWModel().checkEditorInput(editorpart);
							if (editorfile != null && editorfile.equals(fileInput)){
								break;
							}
							editorpart = null;
						}					
						if (editorpart != null)
							p.bringToTop(editorpart);
					}
					// A new editor is opened only when no open editor matched and an active page
					// exists.
					if (editorpart == null){
						try {
							if (p != null)
								editorpart = RMWModel.getRMWModel().openEditor(p, fileInput, false);
						} catch (PartInitException e) {
							RMWEclipsePlugin.log(e);
						}
					}
					if (editorpart != null && editorpart instanceof ITextEditor){
						ITextEditor ite = (ITextEditor)editorpart;
						HCObject hcobj = ((HyperviewElement)obj).getHCObject();
						try {
							// The range is inclusive at both ends. For example, fromSel 10 and
							// toSel 14 give offset 10 and length 5.
							ite.selectAndReveal(hcobj.getFromSel(), hcobj.getToSel() - hcobj.getFromSel() + 1);
						} catch (HCException e) {
							RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("ProgramContextView_createActions_HCException_logmsg"), e); //$NON-NLS-1$
						}
					}
				}
			}				
		}
}
