/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.stub.internal;

import java.io.File;
import java.util.Arrays;

import org.eclipse.core.runtime.IAdaptable;

import com.ibm.ftt.projects.core.logical.ILogicalContainer;
import com.ibm.ftt.projects.core.logical.ILogicalResource;

/** A logical folder (and, through LZOSProject, a project): a local folder. */
public class LocalContainer extends LocalResource implements ILogicalContainer {

	public LocalContainer(LocalContainer parent, File location) {
		super(parent, location);
	}

	@Override
	public IAdaptable[] members() {
		File[] files = getLocation().listFiles();
		if (files == null)
			return new IAdaptable[0];
		Arrays.sort(files);
		return Arrays.stream(files).filter(f -> !f.getName().startsWith(".")) //$NON-NLS-1$
				.map(this::member).toArray(IAdaptable[]::new);
	}

	private LocalResource member(File f) {
		return f.isDirectory() ? new LocalContainer(this, f) : new LocalFile(this, f);
	}

	/**
	 * The member at the segments below this folder, or null when there is none, when a segment is
	 * hidden ('.' first) or when it leads out ("..").
	 */
	protected ILogicalResource find(String[] segments) {
		LocalResource current = this;
		for (String segment : segments) {
			if (!(current instanceof LocalContainer) || segment.startsWith(".") || segment.indexOf('/') >= 0 //$NON-NLS-1$
					|| segment.indexOf(File.separatorChar) >= 0)
				return null;
			File f = new File(current.getLocation(), segment);
			if (!f.exists())
				return null;
			current = ((LocalContainer) current).member(f);
		}
		return current;
	}
}
