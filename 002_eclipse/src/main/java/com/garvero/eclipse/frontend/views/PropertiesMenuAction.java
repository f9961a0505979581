/*
 * Context-menu entry that runs the view's fPropertiesAction, sharing that action's behaviour.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

final class PropertiesMenuAction extends Action {
		final ProgramContextView view;
		
		PropertiesMenuAction(ProgramContextView view, String text) {
			super(text);
			this.view = view;
		}
		public void run() {
			// Run the view's properties action
			view.fPropertiesAction.run();
		}
	}
