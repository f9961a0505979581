/*
 * Toggle action that leaves the alternate tree layout: only while RepositoryView is in it, run
 * clears the node map, sets the flag from the inverse of its checked state and refreshes.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;

final class AltLayoutOffAction extends Action{
	final RepositoryView repositoryView;
	AltLayoutOffAction(RepositoryView repositoryView, String text, int style)
	{
		super(text, style);
		this.repositoryView = repositoryView;
	}
	public void run()
	{
		if (repositoryView.altLayout)
		{
			repositoryView.getNodesHash().clear();
			repositoryView.altLayout = !isChecked();
			BusyIndicator.showWhile(null, repositoryView.new RefreshContents());
		}
	}
}
