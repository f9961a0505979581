/*
 * Stand-in of the workbench's workspace (ProgID RWWorkSpaceAPI.RWWorkSpace): the workspace and
 * project opened in it, its folders by number (GetRescueName), its repository and option sets, its
 * methods (Registration names the class that registers a file) and its log.
 */
package com.garvero.stubs.workbench;

import java.io.File;

import org.jawin.COMException;

public class Workspace {

	/** The catalog folder of the open workspace and the project (FOLDER) opened in it. */
	File catalog;
	String project;
	private Object userOptions;

	/**
	 * 1 the install's Data folder, 4 the catalog (where the sources are kept), 6 the workspace's
	 * name, 7 the project's, 9 the user's options folder (setting rmw.userdir, else the install's
	 * User folder), 15 the project's object id.
	 */
	public String getRescueName(Integer which) throws Exception {
		switch (which) {
		case 1:
			return Registry.rescueDir() + File.separator + "Data";
		case 9:
			return System.getProperty("rmw.userdir", Registry.rescueDir() + File.separator + "User");
		case 4:
			return open().getPath();
		case 6:
			return open().getName();
		case 7:
			open();
			return project;
		case 15:
			return repository().findObject("FOLDER", project, "").objectId();
		default:
			throw new COMException("No rescue name " + which);
		}
	}

	File open() throws COMException {
		if (catalog == null)
			throw new COMException("No workspace is open");
		return catalog;
	}

	public void openWorkspace(String dir, String name) {
		catalog = new File(dir, name);
	}

	public void openProject(String name) {
		project = name;
	}

	public void closeWorkspace() {
		catalog = null;
		project = null;
	}

	public Repository repository() throws Exception {
		return new Repository(new File(open(), "Rescue.mdb").getPath());
	}

	public Methods methods() {
		return new Methods();
	}

	public Log log() {
		return new Log();
	}

	/** The global options are the install's, which the back end reads itself. */
	public void setGlobalOptions(Object options) {
	}

	public void setUserOptions(Object options) {
		userOptions = options;
	}

	public Object userOptions() {
		return userOptions;
	}

	public Object workspaceOptions() throws Exception {
		return new Options().getOptions("OptionsWorkspace", new File(open(), "Options.WorkSpace.xml").getPath());
	}

	public Object projectOptions() throws Exception {
		return new Options().getOptions("OptionsProject", new File(open(), "Projects" + File.separator + project + File.separator + "Options.Project.xml").getPath());
	}

	/** The workspace's methods; the stand-in's are its own classes, so Init has nothing to read. */
	public static class Methods {
		public void init(String mainData) {
		}

		public Method item(String name) throws COMException {
			if (!name.equalsIgnoreCase("Registration"))
				throw new COMException("No method " + name);
			return new Method();
		}
	}

	public static class Method {
		public String progID() {
			return "RWWorkSpaceAPI.Registration";
		}
	}

	/** The workspace's log: the stand-in's back end writes to the log file each run is given. */
	public static class Log {
		public void openDB(Object workspace) {
		}
	}
}
