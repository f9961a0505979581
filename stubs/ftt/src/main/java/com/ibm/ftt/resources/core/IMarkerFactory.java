/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.resources.core;

import com.ibm.ftt.projects.core.logical.ILogicalFile;
import com.ibm.ftt.stub.internal.MarkerFactory;

/**
 * Problem markers on logical files. They are real workspace markers (type
 * com.ibm.ftt.stub.problemmarker, a problem marker) on the file as seen through a workspace
 * project linked to the logical project's folder, so they show in the Problems view and in
 * editors. Errors are logged, never thrown.
 */
public interface IMarkerFactory {

	IMarkerFactory eINSTANCE = new MarkerFactory();

	/** Removes the markers this factory created on the file. */
	void removeMarkers(ILogicalFile file);

	/**
	 * Creates a problem marker on the file.
	 *
	 * @param message the text shown
	 * @param id kept in the marker's attribute "id"
	 * @param severity an IMarker.SEVERITY_* value
	 * @param line the 1-based line number
	 */
	void createMarker(ILogicalFile file, String message, String id, int severity, int line);
}
