/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.projects.zos.zoslogical;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

import com.ibm.ftt.projects.core.logical.ILogicalProject;
import com.ibm.ftt.projects.core.logical.ILogicalProjectNature;
import com.ibm.ftt.projects.core.logical.ILogicalResource;
import com.ibm.ftt.stub.internal.FttStubPlugin;
import com.ibm.ftt.stub.internal.LocalContainer;
import com.ibm.ftt.stub.internal.ProjectStore;

/**
 * A z/OS logical project: here a local folder, made by LogicalProjectRegistry. Its natures are
 * kept with its properties (see LogicalPropertyManager).
 */
public class LZOSProject extends LocalContainer implements ILogicalProject {

	private final String name;

	private final ZOSSystem system;

	/** Used by LogicalProjectRegistry. */
	public LZOSProject(String name, File folder) {
		super(null, folder);
		this.name = name;
		this.system = new ZOSSystem(folder);
	}

	@Override
	public String getName() {
		return name;
	}

	/** The system the project lives on: connected while the project's folder exists. */
	public ZOSSystem getSystem() {
		return system;
	}

	@Override
	public boolean hasNature(String natureId) throws CoreException {
		checkExists();
		return ProjectStore.of(name).getNatureIds().contains(natureId);
	}

	@Override
	public void addNatureId(String natureId) throws CoreException {
		checkExists();
		ProjectStore store = ProjectStore.of(name);
		if (store.getNatureIds().contains(natureId))
			return;
		ILogicalProjectNature nature = FttStubPlugin.createNature(natureId);
		if (nature != null) {
			nature.setProject(this);
			nature.configure();
		}
		store.addNatureId(natureId);
	}

	@Override
	public void removeNatureId(String natureId) throws CoreException {
		checkExists();
		ProjectStore store = ProjectStore.of(name);
		if (!store.getNatureIds().contains(natureId))
			return;
		ILogicalProjectNature nature = FttStubPlugin.createNature(natureId);
		if (nature != null) {
			nature.setProject(this);
			nature.deconfigure();
		}
		store.removeNatureId(natureId);
	}

	@Override
	public ILogicalResource findMember(IPath path) {
		if (path == null || path.segmentCount() == 0)
			return null;
		ILogicalResource member = find(path.segments());
		if (member == null && path.segmentCount() > 1 && path.segment(0).equals(name))
			member = find(path.removeFirstSegments(1).segments());
		return member;
	}

	private void checkExists() throws CoreException {
		if (!getLocation().isDirectory())
			throw new CoreException(new Status(IStatus.ERROR, FttStubPlugin.PLUGIN_ID,
					"The folder of the logical project " + name + " does not exist: " + getLocation())); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
