/*
 * When triggered, this delegates entirely to `MakeReport` on the view's `IC`; it takes no input
 * from the selection.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

final class DataFlowView$8 extends Action {
	final DataFlowView dataFlowView;

	DataFlowView$8(DataFlowView view, String text) {
		super(text);
		this.dataFlowView = view;
	}

	public void run() {
		dataFlowView.IC.MakeReport();
	}
}
