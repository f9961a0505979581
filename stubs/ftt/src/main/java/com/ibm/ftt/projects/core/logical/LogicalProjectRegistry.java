/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.projects.core.logical;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.ibm.ftt.projects.zos.zoslogical.LZOSProject;

/**
 * The logical projects: every subfolder (not hidden) of the folders the system property
 * {@value #PROJECTS_PROPERTY} names is a project of that name, for example
 * <code>-Dftt.projects=/home/me/zos</code> with <code>/home/me/zos/PAYROLL</code> gives the project
 * PAYROLL. Several folders are separated by the path separator (':' on Linux); when two hold a
 * subfolder of the same name the first one wins. The folders are read again on every call, so
 * projects come and go with their folders; a project keeps its instance while its folder stays.
 */
public class LogicalProjectRegistry {

	/** The system property naming the folders whose subfolders are the logical projects. */
	public static final String PROJECTS_PROPERTY = "ftt.projects"; //$NON-NLS-1$

	public static final LogicalProjectRegistry projectRegistryInstance = new LogicalProjectRegistry();

	private final Map<String, LZOSProject> projects = new TreeMap<>();

	/** The project of that name, or null. */
	public synchronized ILogicalProject find(String name) {
		if (name == null)
			return null;
		rescan();
		return projects.get(name);
	}

	/** All projects, sorted by name. */
	public synchronized ILogicalProject[] getProjects() {
		rescan();
		return projects.values().toArray(new ILogicalProject[0]);
	}

	/** The folders named by the system property, in their order; empty when it is not set. */
	public static List<File> getRootFolders() {
		List<File> roots = new ArrayList<>();
		String value = System.getProperty(PROJECTS_PROPERTY);
		if (value != null)
			for (String s : value.split(File.pathSeparator))
				if (s.trim().length() > 0)
					roots.add(new File(s.trim()).getAbsoluteFile());
		return roots;
	}

	private void rescan() {
		Map<String, File> found = new TreeMap<>();
		for (File root : getRootFolders()) {
			File[] dirs = root.listFiles(File::isDirectory);
			if (dirs == null)
				continue;
			Arrays.sort(dirs);
			for (File dir : dirs)
				if (!dir.getName().startsWith(".") && !found.containsKey(dir.getName())) //$NON-NLS-1$
					found.put(dir.getName(), dir);
		}
		for (Iterator<Map.Entry<String, LZOSProject>> it = projects.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, LZOSProject> e = it.next();
			if (!e.getValue().getLocation().equals(found.get(e.getKey())))
				it.remove();
		}
		for (Map.Entry<String, File> e : found.entrySet())
			if (!projects.containsKey(e.getKey()))
				projects.put(e.getKey(), new LZOSProject(e.getKey(), e.getValue()));
	}
}
