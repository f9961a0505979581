/*
 * Runs one selection listener's `selectionChanged` call with one event inside a JFace
 * `SafeRunnable`, whose default handling deals with anything the listener throws.
 */
package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

final class DataFlowView$1 extends SafeRunnable {
	/**
	 * The owning view; `run` never reads it.
	 */
	final DataFlowView dataFlowView;

	private final ISelectionChangedListener listener;

	private final SelectionChangedEvent event;

	DataFlowView$1(DataFlowView view, ISelectionChangedListener listener, SelectionChangedEvent event) {
		this.dataFlowView = view;
		this.listener = listener;
		this.event = event;
	}

	/**
	 * The listener and event are fixed when this object is built, so each instance delivers
	 * exactly one notification.
	 */
	public void run() {
		listener.selectionChanged(event);
	}
}
