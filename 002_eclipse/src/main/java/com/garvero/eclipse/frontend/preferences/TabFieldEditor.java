/*
 * Builds a tab folder with one tab for each element child of the options node that has a caption.
 * Each tab gets a GroupFieldEditor that holds that child's fields. The group editors and their
 * nested editors are registered on the WorkspaceOptions page, which loads and stores them; the
 * folder itself holds no value.
 */
package com.garvero.eclipse.frontend.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.w3c.dom.Node;

/**
 * Tab folder with a tab for each captioned child of its map; a tab's fields are laid out as a group
 * whose editors the preference page loads and stores.
 */
public class TabFieldEditor extends FieldEditor {

	private TabFolder folder;
	private Node field;
	private WorkspaceOptions page;

	public TabFieldEditor(Node field, Composite parent, WorkspaceOptions page) {
		this.field = field;
		this.page = page;
		// field and page are set before createControl, because doFillIntoGrid reads both.
		init("tabfolder", "");
		createControl(parent);
	}

	protected void doFillIntoGrid(Composite parent, int numColumns) {
		folder = new TabFolder(parent, SWT.NONE);
		folder.setLayoutData(new GridData(GridData.FILL_BOTH));
		for (Node tab = field.getFirstChild(); tab != null; tab = tab.getNextSibling()) {
			// Text nodes and children without a caption get no tab.
			if (tab.getNodeType() != Node.ELEMENT_NODE || tab.getAttributes().getNamedItem("caption") == null)
				continue;
			// The body composite becomes the tab's control, and the group is built inside it.
			Composite body = new Composite(folder, SWT.NONE);
			body.setLayout(new GridLayout());
			TabItem item = new TabItem(folder, SWT.NONE);
			item.setText(tab.getAttributes().getNamedItem("caption").getNodeValue());
			item.setControl(body);
			// The group's constructor builds its nested editors and registers them on the page
			// before the group itself is added here.
			page.addFieldEditor(new GroupFieldEditor("", tab.getChildNodes(), body, page));
		}
	}

	protected void doLoad() {
	}

	protected void doLoadDefault() {
	}

	protected void doStore() {
	}

	public int getNumberOfControls() {
		return 1;
	}

	protected void adjustForNumColumns(int numColumns) {
		((GridData) folder.getLayoutData()).horizontalSpan = numColumns;
	}
}
