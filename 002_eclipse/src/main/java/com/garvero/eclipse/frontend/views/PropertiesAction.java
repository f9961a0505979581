package com.garvero.eclipse.frontend.views;

import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.eclipse.model.HyperviewElement;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Shows ProgramContextProperties for the first selected node. Anything that is not a
 * HyperviewElement does nothing; the HCObject passed may be null.
 */
final class PropertiesAction extends Action {
		final ProgramContextView view;
		
		PropertiesAction(ProgramContextView view, String string){
			super(string);
			this.view = view;
		}
		public void run() {
			ISelection selection = view.viewer.getSelection();
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if (obj instanceof HyperviewElement){
				HCObject hcobj = ((HyperviewElement)obj).getHCObject();
				final ProgramContextProperties dialog = new ProgramContextProperties(view.getViewSite().getWorkbenchWindow().getShell(), hcobj);
				dialog.open();			
			}
			
		}
	}
