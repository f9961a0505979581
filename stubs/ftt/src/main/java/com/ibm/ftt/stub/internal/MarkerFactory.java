/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.stub.internal;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

import com.ibm.ftt.projects.core.logical.ILogicalFile;
import com.ibm.ftt.resources.core.IMarkerFactory;

/**
 * IMarkerFactory.eINSTANCE: markers of type {@value #MARKER_TYPE} (declared in plugin.xml as a
 * problem and text marker) on the logical file's workspace file (see WorkspaceMirror).
 */
public class MarkerFactory implements IMarkerFactory {

	public static final String MARKER_TYPE = FttStubPlugin.PLUGIN_ID + ".problemmarker"; //$NON-NLS-1$

	/** The marker attribute holding createMarker's id. */
	public static final String ID_ATTRIBUTE = "id"; //$NON-NLS-1$

	@Override
	public void removeMarkers(ILogicalFile file) {
		if (!(file instanceof LocalFile))
			return;
		try {
			IFile f = WorkspaceMirror.getFile((LocalFile) file, false);
			if (f != null && f.exists())
				f.deleteMarkers(MARKER_TYPE, true, IResource.DEPTH_ZERO);
		} catch (CoreException e) {
			FttStubPlugin.log("Cannot remove the markers of " + file, e); //$NON-NLS-1$
		}
	}

	@Override
	public void createMarker(ILogicalFile file, String message, String id, int severity, int line) {
		if (!(file instanceof LocalFile))
			return;
		try {
			IFile f = WorkspaceMirror.getFile((LocalFile) file, true);
			if (!f.exists()) {
				FttStubPlugin.log("No workspace file for " + file + ": " + f.getFullPath(), null); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			IMarker marker = f.createMarker(MARKER_TYPE);
			marker.setAttribute(IMarker.MESSAGE, message);
			marker.setAttribute(IMarker.SEVERITY, severity);
			if (line > 0)
				marker.setAttribute(IMarker.LINE_NUMBER, line);
			marker.setAttribute(ID_ATTRIBUTE, id);
		} catch (CoreException e) {
			FttStubPlugin.log("Cannot create a marker on " + file, e); //$NON-NLS-1$
		}
	}
}
