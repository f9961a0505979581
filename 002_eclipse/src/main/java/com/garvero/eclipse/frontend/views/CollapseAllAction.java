/*
 * Action that collapses all nodes of the RepositoryView tree viewer; it keeps no state besides the
 * view it acts on.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

final class CollapseAllAction extends Action
{
	final RepositoryView repositoryView;
	CollapseAllAction(RepositoryView repositoryView)
	{
		super();
		this.repositoryView = repositoryView;
	}
	public void run()
	{
		repositoryView.viewer.collapseAll();
	}
}
