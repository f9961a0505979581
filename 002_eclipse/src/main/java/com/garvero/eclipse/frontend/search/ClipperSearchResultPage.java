/*
 * A search view page that lists the elements with matches in a flat table, labelled with the
 * model's resource name and the displayed match count, and sorted by NameSorter. Element changes
 * and clears are passed to a ClipperTableContentProvider. Showing a match asks RMWModel to open an
 * editor on the match's target file, and text editors then select the match's range.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.eclipse.model.RMWModel;

import java.util.ArrayList;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchViewPage;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Shows a ClipperSearchResult as a flat table of the elements that have matches, sorted by name.
 */
public class ClipperSearchResultPage extends AbstractTextSearchViewPage {
	/**
	 * Stays null until configureTableViewer runs, which is why elementsChanged and clear check for
	 * null first.
	 */
	private ClipperTableContentProvider fContentProvider;

	public ClipperSearchResultPage() {
		// Only the flat layout is requested, so the tree configuration is never meant to be used;
		// configureTreeViewer throws if it is.
		super(FLAG_LAYOUT_FLAT);
	}

	protected void configureTableViewer(TableViewer viewer) {
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				// The label is the resource name followed by the displayed match count in
				// parentheses, for example "name (3)".
				return RMWModel.getRMWModel().getResourceName(element) + " (" + getDisplayedMatchCount(element) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
		viewer.setSorter(new NameSorter());
		fContentProvider = new ClipperTableContentProvider(this);
		viewer.setContentProvider(fContentProvider);
	}

	protected void configureTreeViewer(TreeViewer viewer) {
		throw new IllegalStateException("Only the flat layout is supported"); //$NON-NLS-1$
	}

	/**
	 * Opens the file in which the match stands and selects the match.
	 */
	protected void showMatch(Match match, int currentOffset, int currentLength, boolean activate) throws PartInitException {
		// Every match on this page is expected to be a ClipperMatch, whose TargetFile gives the
		// file to open.
		IEditorPart editor = RMWModel.getRMWModel().openEditor(getSite().getPage(), ((ClipperMatch) match).TargetFile, activate);
		// Editors that are not text editors open without selecting anything.
		if (editor instanceof ITextEditor)
			((ITextEditor) editor).selectAndReveal(currentOffset, currentLength);
	}

	protected void elementsChanged(Object[] objects) {
		if (fContentProvider != null)
			fContentProvider.elementsChanged(objects);
	}

	protected void clear() {
		if (fContentProvider != null)
			fContentProvider.clear();
	}

	/**
	 * The elements of the input that have matches on display.
	 */
	public Object[] getDisplayedElements() {
		AbstractTextSearchResult result = getInput();
		if (result == null)
			return new Object[0];
		// Elements whose displayed match count is zero, for instance because all their matches are
		// filtered out, are left out.
		Object[] elements = result.getElements();
		ArrayList displayed = new ArrayList(elements.length);
		for (int i = 0; i < elements.length; i++) {
			if (getDisplayedMatchCount(elements[i]) > 0)
				displayed.add(elements[i]);
		}
		return displayed.toArray();
	}

	/**
	 * Makes the inherited viewer accessor public and returns the same viewer.
	 */
	public StructuredViewer getViewer() {
		return super.getViewer();
	}
}
