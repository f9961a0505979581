package com.garvero.eclipse.frontend.views;

import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * This class is responsible for sending out the selection recieved back to
 * anyone who is interested. This is the callback agent for handling a
 * browse-click in a diagram
 *
 */
final class CallieViewSelectionRunnable extends SafeRunnable {
    final CallieView callie;
    private final ISelectionChangedListener listener;
    private final SelectionChangedEvent event;

    /**
     * @param view
     * @param isl
     * @param sce
     */
    CallieViewSelectionRunnable(CallieView view,
            ISelectionChangedListener isl, SelectionChangedEvent sce) {
        super();
        this.callie = view;
        listener = isl;
        event = sce;
    }

    /**
     * @see SafeRunnable#run()
     */
    public void run() {
        // Notifies a single listener. As a SafeRunnable, anything thrown here goes to its
        // handleException when run through the safe runner.
        listener.selectionChanged(event);
    }
}
