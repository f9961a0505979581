/*
 * Scope menu action: its label is the key into the search's scope map, so running it sets that
 * scope and its description, then reruns the view's search action.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

final class SearchScopeAction extends Action {

	final RepositoryView repositoryView;
	SearchScopeAction(RepositoryView repositoryView, String text) {
		super(text);
		this.repositoryView = repositoryView;
	}
	public void run()
	{
		repositoryView.search.setScope((Short)repositoryView.search.getScopeSet().get(getText()));
		repositoryView.search.setScopeDescription(getText());
		repositoryView.searchAction.run();
	}
}
