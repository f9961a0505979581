package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;

final class RefreshAction extends Action{
	final RepositoryView repositoryView;
	RefreshAction(RepositoryView repositoryView)
	{
		super();
		this.repositoryView = repositoryView;
	}
	public void run() {
		// Runs the view refresh synchronously, showing a busy cursor on the current thread's
		// display.
		BusyIndicator.showWhile(null, repositoryView.new RefreshContents());			
	}
}
