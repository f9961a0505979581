/*
 * Builds a captioned group box and fills it with one JFace field editor for each visible,
 * captioned child element, choosing the editor type from the child's as attribute. The nested
 * editors are registered on the WorkspaceOptions page through addFieldEditor, so the page loads
 * and stores them; this editor's own load and store do nothing. It reports one control and
 * stretches the group across the page's columns.
 */
package com.garvero.eclipse.frontend.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Group box whose nested field editors are registered on the preference page, which loads and
 * stores them; the group itself holds no value. The workspace twin of GroupPFieldEditor.
 */
public class GroupFieldEditor extends FieldEditor {

	private Group grp;
	private NodeList children;
	private WorkspaceOptions page;

	public GroupFieldEditor(String caption, NodeList children, Composite parent, WorkspaceOptions page) {
		this.children = children;
		this.page = page;
		// children and page must be set before createControl, because createControl calls
		// doFillIntoGrid, which reads both.
		init("group", caption);
		createControl(parent);
	}

	protected void doFillIntoGrid(Composite parent, int numColumns) {
		grp = new Group(parent, SWT.NONE);
		grp.setText(getLabelText());
		grp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// A null children list leaves the group empty.
		for (int i = 0; children != null && i < children.getLength(); i++) {
			Node fc = children.item(i);
			// Skips text nodes, children without a caption and children with visible="false". A
			// missing visible attribute reads as "" and so counts as shown.
			if (fc.getNodeType() != Node.ELEMENT_NODE || fc.getAttributes().getNamedItem("caption") == null
					|| getAttr(fc, "visible").compareTo("false") == 0)
				continue;
			String id = getAttr(fc, "id");
			String caption = getAttr(fc, "caption");
			String as = getAttr(fc, "as");
			// The as value is matched exactly and case-sensitively; an unknown or missing value
			// adds no editor.
			if (as.compareTo("text") == 0)
				page.addFieldEditor(new StringFieldEditor(id, caption + ":", grp));
			else if (as.compareTo("checkbox") == 0)
				page.addFieldEditor(new BooleanFieldEditor(id, caption, grp));
			else if (as.compareTo("combo") == 0)
				page.addFieldEditor(new ComboFieldEditor(id, caption, fc.getChildNodes(), getAttr(fc, "src"), grp));
			else if (as.compareTo("strings") == 0)
				page.addFieldEditor(new StringsFieldEditor(id, caption, getAttr(fc, "labels"), grp));
			else if (as.compareTo("color") == 0)
				page.addFieldEditor(new ColorFieldEditor(id, caption, grp));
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

	/**
	 * grp exists only after doFillIntoGrid has run, so this depends on createControl having run
	 * first.
	 */
	protected void adjustForNumColumns(int numColumns) {
		((GridData) grp.getLayoutData()).horizontalSpan = numColumns;
	}

	/**
	 * Returns "" when the attribute is missing, which lets callers compare the result without
	 * checking for null.
	 */
	private String getAttr(Node n, String attr) {
		Node item = n.getAttributes().getNamedItem(attr);
		return item != null ? item.getNodeValue() : "";
	}
}
