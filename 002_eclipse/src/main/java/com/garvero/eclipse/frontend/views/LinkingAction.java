/*
 * Checkbox-style action that passes its current checked state to RepositoryView.setLinkingEnabled
 * each time it runs.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

final class LinkingAction extends Action
{
	final RepositoryView repositoryView;
	LinkingAction(RepositoryView repositoryView, String text, int style)
	{
		super(text, style);
		this.repositoryView = repositoryView;
	}
	public void run()
	{
		repositoryView.setLinkingEnabled(isChecked());
	}
}
