/*
 * Action that resets the label of the view's search action to its localized text and then runs the
 * current query of RepositoryView's search.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.eclipse.RMWEclipsePlugin;

import org.eclipse.jface.action.Action;

final class RunSearchAction extends Action
{
	final RepositoryView repositoryView;
	RunSearchAction(RepositoryView repositoryView,String text )
	{
		super(text);
		this.repositoryView = repositoryView;
	}
	public void run()
	{
		repositoryView.searchAction.setText(RMWEclipsePlugin.getResourceString("RepositoryView_makeActions_searchAction_setText"));
		repositoryView.search.runQuery();
	}
}
