package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;

final class PropertiesAction extends Action
{
	final RepositoryView repositoryView;
	PropertiesAction(RepositoryView repositoryView, String text )
	{
		super(text);
		this.repositoryView = repositoryView;
	}
	public void run()
	{
		// Only the first selected node is used. Its properties are filled in before the dialog is
		// built from it.
		RepositoryView.TreeNode selectedNode = (RepositoryView.TreeNode) ((IStructuredSelection) repositoryView.viewer.getSelection()).getFirstElement();
		selectedNode.setProperties();
		RepositoryView.PropertiesDialog p = repositoryView.new PropertiesDialog(repositoryView.viewer.getControl().getShell(), selectedNode);
		p.open();
	}
}
