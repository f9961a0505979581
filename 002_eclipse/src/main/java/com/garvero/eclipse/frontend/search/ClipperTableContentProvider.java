/*
 * Supplies a search result table with the elements the result page chooses to display and keeps
 * its rows in step with match changes. inputChanged records the result, and elementsChanged adds,
 * updates or removes rows based on the page's displayed match count.
 */
package com.garvero.eclipse.frontend.search;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

public class	ClipperTableContentProvider extends ClipperContentProvider implements IStructuredContentProvider 
{
	private ClipperSearchResultPage fPage;
	public ClipperTableContentProvider(ClipperSearchResultPage page) {
		fPage= page;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
	 */
	public Object[] getElements(Object inputElement) {
		// Any input other than a ClipperSearchResult gives an empty table.
		if (inputElement instanceof ClipperSearchResult) {
			return fPage.getDisplayedElements();
		}
		return EMPTY_ARR;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (newInput instanceof ClipperSearchResult) {
			fResult= (ClipperSearchResult) newInput;
		}
	}

	public void elementsChanged(Object[] updatedElements) {
		TableViewer viewer= getViewer();
		for (int i= 0; i < updatedElements.length; i++) {
			// An element with displayed matches has its row updated or added; one with none has
			// its row removed.
			if (fPage.getDisplayedMatchCount(updatedElements[i]) > 0) {
				if (viewer.testFindItem(updatedElements[i]) != null)
					viewer.update(updatedElements[i], null);
				else
					viewer.add(updatedElements[i]);
			} else {
				viewer.remove(updatedElements[i]);
			}			
		}
	}
	private TableViewer getViewer() {
		return (TableViewer) fPage.getViewer();
	}
	public void clear() {
		// Clearing refreshes the viewer from the page rather than removing rows directly.
		getViewer().refresh();
	}
	
	
	}
