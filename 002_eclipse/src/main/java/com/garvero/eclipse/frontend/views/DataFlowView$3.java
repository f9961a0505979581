/*
 * Toggles the expanded state of the first selected tree node in the view's viewer; if the
 * selection is not a `TreeNode`, nothing happens.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

final class DataFlowView$3 extends Action {
	final DataFlowView dataFlowView;

	DataFlowView$3(DataFlowView view) {
		this.dataFlowView = view;
	}

	public void run() {
		DataFlowView.TreeNode node;
		ISelection selection;
		Object obj;
		selection = dataFlowView.viewer.getSelection();
		// The viewer's selection is assumed to be structured; an empty one yields null, which
		// fails the `instanceof` check.
		obj = ((IStructuredSelection) selection).getFirstElement();
		if (obj instanceof DataFlowView.TreeNode) {
			node = (DataFlowView.TreeNode) obj;
			dataFlowView.viewer.setExpandedState(node, !dataFlowView.viewer.getExpandedState(node));
		}
	}
}
