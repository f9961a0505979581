package com.garvero.eclipse.frontend.views;

import com.garvero.eclipse.RMWEclipsePlugin;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.ListSelectionDialog;

final class FiltersAction  extends Action
{
	FiltersAction(RepositoryView repositoryView, String text)
	{
		super(text);
		this.repositoryView = repositoryView;
	}
	final RepositoryView repositoryView;
	public void run() {
		ListSelectionDialog dialog =
			new ListSelectionDialog(
			repositoryView.getViewSite().getWorkbenchWindow().getShell(),
			this,
			repositoryView.filtersContentProvider,
			new LabelProvider(),
			RMWEclipsePlugin.getResourceString("RepositoryView_makeActions_ListSelectionDialog_caption"));
		// Preselects the current filters so the dialog opens showing the active choice.
		dialog.setInitialElementSelections(repositoryView.filterSelection);
		dialog.setTitle(RMWEclipsePlugin.getResourceString("RepositoryView_makeActions_ListSelectionDialog_title"));
		dialog.open();
		if (dialog.getReturnCode() == Window.OK)
		{
			List result = Arrays.asList(dialog.getResult());
			// Cancel, or confirming an unchanged choice, leaves the view untouched. Only a
			// different result rewrites the filters and refreshes.
			if (!repositoryView.filterSelection.equals(result))
			{
				// Cleared and refilled in place, so anyone holding the view's filterSelection
				// reference sees the new choice.
				repositoryView.filterSelection.clear();
				repositoryView.filterSelection.addAll(result);
				repositoryView.actionRefresh.run();
			}
		}
	}
}
