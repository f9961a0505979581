package com.garvero.eclipse.frontend.views;

import org.eclipse.ui.model.BaseWorkbenchContentProvider;

/**
 * This content provider is used by the filter viewer
 */
final class CallieViewFilterContentProvider extends BaseWorkbenchContentProvider {
    final CallieView callie;

    /**
     * @param view
     */
    CallieViewFilterContentProvider(CallieView view) {
        this.callie = view;
    }

    /**
     * @see BaseWorkbenchContentProvider#getElements(java.lang.Object)
     */
    public Object[] getElements(Object inputElement) {
        // The input is ignored; the dialog always lists the same filterElements array.
        return CallieView.filterElements;
    }
}
