/*
 * Removes the selected top-level node from the tree. Before removing it, the action moves the
 * selection to a neighbouring sibling, then refreshes the viewer.
 */
package com.garvero.eclipse.frontend.views;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

final class DataFlowView$4 extends Action {
	final DataFlowView dataFlowView;

	DataFlowView$4(DataFlowView view, String text, int style) {
		super(text, style);
		this.dataFlowView = view;
	}

	public void run() {
		ISelection selection;
		Object obj;
		selection = dataFlowView.viewer.getSelection();
		obj = ((IStructuredSelection) selection).getFirstElement();
		if (obj == null) {
			return;
		}
		DataFlowView.TreeNode N = (DataFlowView.TreeNode) obj;
		// Only nodes whose parent has no parent of its own may be removed; deeper nodes are left
		// alone.
		if (N.parent.parent != null) {
			return; // can remove only top nodes
		}
		ArrayList children = N.parent.children;
		DataFlowView.TreeNode NewSelNode = null;
		if (children != null) {
			// The next sibling is chosen, or the previous one if the node is last: with children
			// [A, B, C], removing B selects C and removing C selects B, while a lone child leaves
			// the selection unchanged.
			for (int i = 0; i < children.toArray().length; i++) {
				if (children.toArray()[i].equals(N)) {
					if (i < children.toArray().length - 1) {
						NewSelNode = (DataFlowView.TreeNode) children.toArray()[i+1];
					}
					else
						if (i > 0) {
							NewSelNode = (DataFlowView.TreeNode) children.toArray()[i-1];
						}
				}
			}
		}
		// The new selection is set before the removal, while the neighbour is still shown.
		if (NewSelNode != null) {
			dataFlowView.viewer.setSelection(new StructuredSelection(NewSelNode), true);
		}
		N.parent.removeChild(N);
		dataFlowView.viewer.refresh();
	}
}
