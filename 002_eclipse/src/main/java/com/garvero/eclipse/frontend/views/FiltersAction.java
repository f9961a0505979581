package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

/**
 * Opens the filter dialog modally on the workbench window shell.
 */
final class FiltersAction extends Action {
		final ProgramContextView view;
		
		FiltersAction(ProgramContextView view, String string){
			super(string);
			this.view = view;
		}
		public void run() {
			ProgramContextView.ProgramContextFiltersDialog dialog =
				new ProgramContextView.ProgramContextFiltersDialog(
					view,
					view.getViewSite().getWorkbenchWindow().getShell()
				);
			dialog.open();
			dialog.getReturnCode();
		}
	}
