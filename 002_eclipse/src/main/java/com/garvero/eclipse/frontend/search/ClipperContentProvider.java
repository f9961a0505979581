/*
 * Base content provider for a search result viewer: when the viewer receives a ClipperSearchResult
 * as input, it is stored in fResult through initialize, and subclasses must handle element updates
 * and clearing.
 */
package com.garvero.eclipse.frontend.search;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.search.ui.text.AbstractTextSearchResult;

public abstract class ClipperContentProvider implements IStructuredContentProvider {
	protected final Object[] EMPTY_ARR = new Object[0];
	protected AbstractTextSearchResult fResult;

	@Override
	public void dispose() {
		// nothing to do
	}

	@Override
	public void inputChanged(Viewer aViewer, Object aOldInput, Object aNewInput) {
		// Any other input, including null, leaves fResult holding the previous result.
		if (aNewInput instanceof ClipperSearchResult) {
			this.initialize((ClipperSearchResult) aNewInput);
		}
	}

	protected void initialize(AbstractTextSearchResult aResult) {
		this.fResult = aResult;
	}

	public abstract void elementsChanged(Object[] updatedElements);

	public abstract void clear();
}
