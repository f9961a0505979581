/*
 * Stand-in of the workbench's HyperCode workspace control (ProgID HCWorkspaceOCX.HCWorkspace): it is
 * given the workspace (PropertyLet "FE") and the repository object of a source (ObjectID), and opens
 * that source's HyperCode database (HCDB) from its Hypercode attribute in the workspace's catalog.
 */
package com.garvero.stubs.workbench;

import java.io.File;

public class HcWorkspace {

	Workspace workspace;
	HyperCode.Database hcdb;

	public void propertyLet(String index, String name, Object value) {
		if (name.equalsIgnoreCase("FE"))
			workspace = (Workspace) value;
	}

	public void init(Object owner, String name) {
	}

	public void setObjectID(String id) throws Exception {
		Repository.RntObject source = workspace.repository().object(id);
		hcdb = new HyperCode.Database(new File(workspace.open(), (String) source.attrs("Hypercode")).getPath(), HcModel.open(source.entity().name));
	}

	public HyperCode.Database hcdb() {
		return hcdb;
	}

	public void deInit() {
		hcdb = null;
	}

	/** An option's VALUE in the workspace's project (or user) options, "" when it has none. */
	String option(boolean user, String xpath) throws Exception {
		Options.OptionNode node = ((Options.OptionSet) (user ? workspace.userOptions() : workspace.projectOptions())).document().selectSingleNode(xpath);
		String value = node == null ? null : node.getAttribute("VALUE");
		return value == null ? "" : value;
	}
}
