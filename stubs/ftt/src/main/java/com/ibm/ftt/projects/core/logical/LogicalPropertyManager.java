/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.projects.core.logical;

import com.ibm.ftt.stub.internal.ProjectStore;

/**
 * The persistent properties of logical projects: kept per project name in the stand-in's state
 * location (&lt;workspace&gt;/.metadata/.plugins/com.ibm.ftt.stub/projects/&lt;name&gt;.properties), so
 * they survive a restart.
 */
public class LogicalPropertyManager {

	private static final LogicalPropertyManager manager = new LogicalPropertyManager();

	public static LogicalPropertyManager getManager() {
		return manager;
	}

	/** The stored value, or null. */
	public String getPersistentProperty(ILogicalProject project, String name) {
		return ProjectStore.of(project.getName()).getProperty(name);
	}

	/** Stores the value; null removes the property. */
	public void setPersistentProperty(ILogicalProject project, String name, String value) {
		ProjectStore.of(project.getName()).setProperty(name, value);
	}

	/** The same as getPersistentProperty: the stand-in has no overrides. */
	public String getPropertyOrOverride(ILogicalProject project, String name) {
		return getPersistentProperty(project, name);
	}
}
