/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.stub.internal;

import java.io.File;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

import com.ibm.ftt.projects.core.logical.ILogicalFile;
import com.ibm.ftt.projects.core.logical.ILogicalProject;
import com.ibm.ftt.projects.core.logical.ILogicalResource;
import com.ibm.ftt.projects.core.logical.LogicalProjectRegistry;
import com.ibm.ftt.projects.zos.zoslogical.LZOSProject;

/**
 * Logical files seen as workspace files, so that markers and editors are the workbench's own: the
 * logical project P is the linked folder /zOS-P/P of the workspace project zOS-P, made when first
 * needed. The prefix keeps the workspace project's name apart from the logical project's, which
 * the workspace would otherwise answer for first.
 */
public final class WorkspaceMirror {

	public static final String PROJECT_PREFIX = "zOS-"; //$NON-NLS-1$

	private WorkspaceMirror() {
	}

	/**
	 * The workspace file of the logical file. With create, the workspace project and its link are
	 * made (or repaired) as needed and the folder refreshed when the file is not known yet; without,
	 * null when any of them is missing.
	 */
	public static IFile getFile(LocalFile file, boolean create) throws CoreException {
		LZOSProject project = file.getProject();
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IProject mirror = workspace.getRoot().getProject(PROJECT_PREFIX + project.getName());
		if (!mirror.exists()) {
			if (!create)
				return null;
			IProjectDescription description = workspace.newProjectDescription(mirror.getName());
			description.setComment("The z/OS logical project " + project.getName() + " (stand-in)"); //$NON-NLS-1$ //$NON-NLS-2$
			mirror.create(description, null);
		}
		if (!mirror.isOpen()) {
			if (!create)
				return null;
			mirror.open(null);
		}
		IFolder folder = mirror.getFolder(project.getName());
		IPath location = Path.fromOSString(project.getLocation().getAbsolutePath());
		if (!folder.exists() || !location.equals(folder.getLocation())) {
			if (!create)
				return null;
			folder.createLink(location, IResource.REPLACE | IResource.ALLOW_MISSING_LOCAL, null);
		}
		IFile result = folder.getFile(file.getFullPath().removeFirstSegments(1));
		if (create && !result.exists()) {
			IContainer known = result.getParent();
			while (!known.exists())
				known = known.getParent();
			known.refreshLocal(IResource.DEPTH_INFINITE, null);
		}
		return result;
	}

	/** The logical file stored in the local file, or null when it is none. */
	public static ILogicalFile findLogicalFile(File file) {
		String path = file.getAbsolutePath();
		for (ILogicalProject project : LogicalProjectRegistry.projectRegistryInstance.getProjects()) {
			String root = ((LZOSProject) project).getLocation().getPath() + File.separator;
			if (path.startsWith(root)) {
				ILogicalResource member = project.findMember(Path.fromOSString(path.substring(root.length())));
				return member instanceof ILogicalFile ? (ILogicalFile) member : null;
			}
		}
		return null;
	}
}
