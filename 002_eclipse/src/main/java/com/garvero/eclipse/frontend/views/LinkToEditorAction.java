/*
 * Check-box action whose run copies its checked state into the view's editor-linking flag.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

final class LinkToEditorAction extends Action {
		final ProgramContextView view;
		
		LinkToEditorAction(ProgramContextView view, String text, int style){
			super(text, style);
			this.view = view;
		}
		
		/**
		 * @see Action#run
		 */
		public void run() {
			view.setLinkingEnabled(isChecked());
		}	
	}
