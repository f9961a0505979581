package com.garvero.eclipse.frontend.views;

import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.eclipse.model.HyperviewElement;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Shows ProgramContextProperties for the first selected node. Anything that is not a
 * HyperviewElement does nothing; the HCObject passed may be null. For the RepositoryView, it shows
 * the view's PropertiesDialog for the first selected node.
 */
final class PropertiesAction extends Action {
		final ProgramContextView view;
		final RepositoryView repositoryView;
		
		PropertiesAction(ProgramContextView view, String string){
			super(string);
			this.view = view;
			this.repositoryView = null;
		}
		PropertiesAction(RepositoryView repositoryView, String text){
			super(text);
			this.view = null;
			this.repositoryView = repositoryView;
		}
		public void run() {
			if (repositoryView != null) {
				// Only the first selected node is used. Its properties are filled in before the dialog is
				// built from it.
				RepositoryView.TreeNode selectedNode = (RepositoryView.TreeNode) ((IStructuredSelection) repositoryView.viewer.getSelection()).getFirstElement();
				selectedNode.setProperties();
				RepositoryView.PropertiesDialog p = new RepositoryView.PropertiesDialog(repositoryView, repositoryView.viewer.getControl().getShell(), selectedNode);
				p.open();
				return;
			}
			ISelection selection = view.viewer.getSelection();
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if (obj instanceof HyperviewElement){
				HCObject hcobj = ((HyperviewElement)obj).getHCObject();
				final ProgramContextProperties dialog = new ProgramContextProperties(view.getViewSite().getWorkbenchWindow().getShell(), hcobj);
				dialog.open();			
			}
			
		}
	}
