/*
 * Context-menu entry that runs the view's dfAction, so both entries share one behaviour.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

final class DataFlowMenuAction extends Action {
		final ProgramContextView view;
		
		DataFlowMenuAction(ProgramContextView view, String text){
			super(text);
			this.view = view;
		}
		public void run() {
			// Call outer "run"
			view.dfAction.run();
		}
	}
