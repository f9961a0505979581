/*
 * Keeps one search result in step with the workspace: the constructor registers the object as both
 * a search-query listener and a workspace resource listener. Each resource change walks the delta
 * and drops the matches of removed files. Removing this result's own query unregisters both
 * listeners, so the updater stops working after that.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.eclipse.RMWEclipsePlugin;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.search.ui.IQueryListener;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.NewSearchUI;

/**
 * Removes the matches of deleted files from a result, until its query is removed from the search
 * view.
 */
public class ClipperSearchResultUpdater implements IResourceChangeListener, IQueryListener {
	private ClipperSearchResult fResult;

	public ClipperSearchResultUpdater(ClipperSearchResult result) {
		fResult = result;
		NewSearchUI.addQueryListener(this);
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this);
	}

	public void resourceChanged(IResourceChangeEvent event) {
		IResourceDelta delta = event.getDelta();
		// Some events, such as pre-close or pre-delete notices, carry no delta to walk.
		if (delta == null)
			return;
		try {
			delta.accept(new IResourceDeltaVisitor() {
				public boolean visit(IResourceDelta d) {
					// Returning false skips everything below an added resource, since only removed
					// files lose matches.
					if (d.getKind() == IResourceDelta.ADDED)
						return false;
					if (d.getKind() == IResourceDelta.REMOVED && d.getResource() instanceof IFile)
						fResult.removeMatches(fResult.getMatches(d.getResource()));
					return true;
				}
			});
		} catch (CoreException e) {
			RMWEclipsePlugin.log(e);
		}
	}

	public void queryAdded(ISearchQuery query) {
	}

	public void queryRemoved(ISearchQuery query) {
		// Removing any other query leaves both registrations in place.
		if (query.equals(fResult.getQuery())) {
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
			NewSearchUI.removeQueryListener(this);
		}
	}

	public void queryStarting(ISearchQuery query) {
	}

	public void queryFinished(ISearchQuery query) {
	}
}
