/*
 * Follows one relation from the object selected in ProgramContextView. The tree selection moves to
 * the first related object, and when the relation yields more than one object the whole query is
 * also shown in the search result view. Errors open a message dialog titled with the action text.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.hypercode.HCQuery;
import com.garvero.eclipse.frontend.search.HCSearchQuery;
import com.garvero.eclipse.model.HyperviewElement;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.search.ui.NewSearchUI;

final class RelatedObjectAction extends Action {
		final ProgramContextView view;
		
		RelatedObjectAction(ProgramContextView view, String text){
			super(text);
			this.view = view;
		}
		public void run(){
			try {
				ISelection selection = view.viewer.getSelection();
				Object obj = ((IStructuredSelection)selection).getFirstElement();
				HCObject hcobj = ((HyperviewElement)obj).getHCObject();
				// The relation name was stored as the description by fillContextMenu.
				String relName = getDescription();
				HCQuery query = hcobj.getRelated(relName);
				try {
					HCObject sel = query.getObject();	
					view.setSelection(sel);
					// Moving past the first row tells whether a second one exists. MoveFirst
					// rewinds the query so the search lists every object.
					query.MoveNext();
					if (!query.EOF()) {
						query.MoveFirst();
						NewSearchUI.activateSearchResultView();
						HCSearchQuery wsJob = new HCSearchQuery(view.ctx.getFile(), query, hcobj.getCaption() + " -> " + getText()); //$NON-NLS-1$
						NewSearchUI.runQuery(wsJob);
					}
				} finally {
					query.Close();
				}
			} catch (LegacyException e) {
				MessageDialog.openError(null, getText(), e.getMessage());
			}
		}
	}
