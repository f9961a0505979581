/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.stub.internal;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;

import com.ibm.ftt.projects.core.logical.ILogicalResource;
import com.ibm.ftt.projects.zos.zoslogical.LZOSProject;

/**
 * A logical resource backed by a local file or folder. Two instances on the same file are equal.
 */
public abstract class LocalResource extends PlatformObject implements ILogicalResource {

	private final LocalContainer parent;

	private final File location;

	protected LocalResource(LocalContainer parent, File location) {
		this.parent = parent;
		this.location = location;
	}

	@Override
	public String getName() {
		return location.getName();
	}

	@Override
	public IPath getFullPath() {
		return parent == null ? Path.ROOT.append(getName()) : parent.getFullPath().append(getName());
	}

	@Override
	public ILogicalResource getLogicalParent() {
		return parent;
	}

	/** The local file or folder. */
	public File getLocation() {
		return location;
	}

	/** The project holding this resource (itself for a project). */
	public LZOSProject getProject() {
		LocalResource r = this;
		while (r.parent != null)
			r = r.parent;
		return (LZOSProject) r;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((LocalResource) o).location.equals(location);
	}

	@Override
	public int hashCode() {
		return location.hashCode();
	}

	@Override
	public String toString() {
		return getFullPath().toString();
	}
}
