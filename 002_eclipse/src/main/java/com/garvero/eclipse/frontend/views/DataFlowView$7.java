/*
 * Mirror of the left toggle for the right one. When checked while `ndirect` is 0, it asks
 * `IC.SetDirection(true, true)`. On success it records 1; on refusal it restores the left check
 * and keeps 0.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

final class DataFlowView$7 extends Action {
	final DataFlowView dataFlowView;

	DataFlowView$7(DataFlowView view, String text, int style) {
		super(text, style);
		this.dataFlowView = view;
	}

	public void run() {
		if (isChecked()) {
			if (dataFlowView.ndirect == 0) {
				if (!dataFlowView.IC.SetDirection(true, true)) {
					dataFlowView.RightAction.setChecked(false);
					dataFlowView.LeftAction.setChecked(true);
					dataFlowView.ndirect = 0;
				}
				else {
					dataFlowView.ndirect = 1;
				}
			}
		}
	}
}
