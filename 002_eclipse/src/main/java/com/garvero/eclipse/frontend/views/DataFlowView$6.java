/*
 * Handles the left toggle. When checked while `ndirect` is 1, it asks `IC.SetDirection(false,
 * true)`. On success it records 0; on refusal it re-checks the right action and keeps 1.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

final class DataFlowView$6 extends Action {
	final DataFlowView dataFlowView;

	DataFlowView$6(DataFlowView view, String text, int style) {
		super(text, style);
		this.dataFlowView = view;
	}

	public void run() {
		if (isChecked()) {
			if (dataFlowView.ndirect == 1) {
				if (!dataFlowView.IC.SetDirection(false, true)) {
					dataFlowView.LeftAction.setChecked(false);
					dataFlowView.RightAction.setChecked(true);
					dataFlowView.ndirect = 1;
				}
				else {
					dataFlowView.ndirect = 0;
				}
			}
		}
	}
}
