/*
 * Serves two views. Each constructor sets one owner field and leaves the other null, and run
 * branches on whichever is set. For ProgramContextView it opens ProgramContextFiltersDialog on the
 * workbench window shell.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.eclipse.RMWEclipsePlugin;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.dialogs.ListSelectionDialog;

/**
 * Opens the filter dialog modally on the workbench window shell. For the RepositoryView, it is a
 * list of the entities to show, and a changed choice refreshes the view.
 */
final class FiltersAction extends Action {
		final ProgramContextView view;
		final RepositoryView repositoryView;
		
		FiltersAction(ProgramContextView view, String string){
			super(string);
			this.view = view;
			// Leaving repositoryView null is what routes run to the ProgramContextView branch.
			this.repositoryView = null;
		}
		FiltersAction(RepositoryView repositoryView, String text){
			super(text);
			this.view = null;
			this.repositoryView = repositoryView;
		}
		public void run() {
			if (repositoryView != null) {
				ListSelectionDialog dialog =
					new ListSelectionDialog(
					repositoryView.getViewSite().getWorkbenchWindow().getShell(),
					this,
					repositoryView.filtersContentProvider,
					new LabelProvider(),
					RMWEclipsePlugin.getResourceString("RepositoryView_makeActions_ListSelectionDialog_caption"));
				// The dialog starts with the current filter list checked.
				dialog.setInitialElementSelections(repositoryView.filterSelection);
				dialog.setTitle(RMWEclipsePlugin.getResourceString("RepositoryView_makeActions_ListSelectionDialog_title"));
				dialog.open();
				if (dialog.getReturnCode() == Window.OK)
				{
					List result = Arrays.asList(dialog.getResult());
					// List.equals compares order as well, so the same entities in another order
					// also count as a change. The filters are then replaced in the same list
					// object, and the view is refreshed.
					if (!repositoryView.filterSelection.equals(result))
					{
						repositoryView.filterSelection.clear();
						repositoryView.filterSelection.addAll(result);
						repositoryView.actionRefresh.run();
					}
				}
				// The return keeps the repository path out of the code below, where view is null.
				return;
			}
			ProgramContextView.ProgramContextFiltersDialog dialog =
				new ProgramContextView.ProgramContextFiltersDialog(
					view,
					view.getViewSite().getWorkbenchWindow().getShell()
				);
			dialog.open();
			dialog.getReturnCode();
		}
	}
