/*
 * Empties the view's content through its content provider's `clearall`, then refreshes the viewer
 * so the tree shows the change.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;

final class DataFlowView$5 extends Action {
	final DataFlowView dataFlowView;

	DataFlowView$5(DataFlowView view, String text) {
		super(text);
		this.dataFlowView = view;
	}

	public void run() {
		((DataFlowView.ViewContentProvider) dataFlowView.viewer.getContentProvider()).clearall();
		dataFlowView.viewer.refresh();
	}
}
