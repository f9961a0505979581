/*
 * Builds a project property page from the options file. For each options page that maps fields to
 * the project, it shows a check box flag followed by that page's field editors. Clicking the flag
 * stores it at once as a project property and re-enables and reloads just that page's editors. The
 * editors write each change to the project properties as it happens. The page-wide defaults, OK
 * and dispose actions walk every editor in creation order.
 */
package com.garvero.eclipse.frontend.properties;

import java.text.MessageFormat;
import java.util.Vector;

import com.garvero.eclipse.PreferenceConstants;
import com.garvero.eclipse.RMWEclipsePlugin;

import org.apache.xpath.XPathAPI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.dialogs.PropertyPage;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Project property page whose fields come from the options file: the map elements with
 * to="project". Each options page gets a flag, stored as the project property named after the page,
 * that switches its fields between the project's own values and the workspace preferences. The
 * project twin of WorkspaceOptions.
 */
public class ProjectProperties extends PropertyPage {

	/**
	 * Every editor of every options page, in creation order.
	 */
	private Vector fields = new Vector();

	public void addField(PFieldEditor editor) {
		fields.add(editor);
	}

	protected Control createContents(Composite parent) {
		Composite top = new Composite(parent, SWT.NONE);
		top.setLayout(new GridLayout());
		// The resource the page was opened on. It is passed to each editor and to every property
		// read and write.
		final Object res = getElement();
		NodeList pages = null;
		try {
			// Only pages with at least one map to="project" are selected. If loading or the query
			// fails, the error is logged and the page stays empty.
			pages = XPathAPI.selectNodeList(PreferenceConstants.loadOptionsFile().getDocumentElement(),
					"/root/page[map[@to='project']]");
		} catch (Exception e) {
			RMWEclipsePlugin.log(e);
		}
		for (int p = 0; pages != null && p < pages.getLength(); p++) {
			final String pageName = PreferenceConstants.getXMLAttribute(pages.item(p), "name");
			// Only the exact string "true" enables the page's fields; a missing or any other value
			// leaves them disabled.
			boolean enabled = "true".equals(PreferenceConstants.getResourceProperty(pageName, res));
			final Button flag = new Button(top, SWT.CHECK);
			// The page name fills the {0} placeholder of the resource string.
			flag.setText(MessageFormat.format(RMWEclipsePlugin.getResourceString("ProjectProperties_pageFlag"), pageName));
			flag.setSelection(enabled);
			// Holds only this page's editors, so its flag affects them and no others.
			final Vector pageFields = new Vector();
			for (Node map = pages.item(p).getFirstChild(); map != null; map = map.getNextSibling()) {
				// Skips text nodes, maps not bound to the project and maps with visible="false".
				if (map.getNodeType() != Node.ELEMENT_NODE || !"project".equals(PreferenceConstants.getXMLAttribute(map, "to"))
						|| "false".equals(PreferenceConstants.getXMLAttribute(map, "visible")))
					continue;
				// Each editor gets its own composite because PFieldEditor.createControl sets the
				// parent's layout to its own column count.
				Composite c = new Composite(top, SWT.NONE);
				c.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				// Returns null for an unknown as value, which leaves the composite empty.
				PFieldEditor fe = createEditor(res, map, c, enabled);
				if (fe != null) {
					addField(fe);
					pageFields.add(fe);
				}
			}
			flag.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					// The flag is stored on click, not on OK. load then clears each editor's
					// cached value, so getValue reads the option again according to the new flag.
					PreferenceConstants.setResourceProperty(res, pageName, String.valueOf(flag.getSelection()));
					for (int i = 0; i < pageFields.size(); i++) {
						((PFieldEditor) pageFields.get(i)).setEnabled(flag.getSelection());
						((PFieldEditor) pageFields.get(i)).load();
					}
				}
			});
		}
		// The initial load runs only after all pages and their editors exist.
		for (int i = 0; i < fields.size(); i++)
			((PFieldEditor) fields.get(i)).load();
		return top;
	}

	/**
	 * Maps the as attribute of a map element to an editor kind. The group and complexlist editors
	 * also receive this page so they can register the editors they contain.
	 */
	private PFieldEditor createEditor(Object res, Node map, Composite parent, boolean enabled) {
		String id = PreferenceConstants.getXMLAttribute(map, "id");
		String as = PreferenceConstants.getXMLAttribute(map, "as");
		String caption = PreferenceConstants.getXMLAttribute(map, "caption");
		String def = PreferenceConstants.getXMLAttribute(map, "default");
		if (as.compareTo("text") == 0)
			return new TextPFieldEditor(res, id, caption, def, parent, enabled);
		else if (as.compareTo("checkbox") == 0)
			return new BooleanPFieldEditor(res, id, caption, def, parent, enabled);
		else if (as.compareTo("combo") == 0)
			return new ComboPFieldEditor(res, id, caption, def, map.getChildNodes(), PreferenceConstants.getXMLAttribute(map, "src"), parent, enabled);
		else if (as.compareTo("strings") == 0)
			return new StringsPFieldEditor(res, id, caption, PreferenceConstants.getXMLAttribute(map, "labels"), def, parent, enabled);
		else if (as.compareTo("radiogroup") == 0)
			return new RadioGroupPFieldEditor(res, id, caption, map, def, parent, enabled);
		else if (as.compareTo("group") == 0)
			return new GroupPFieldEditor(res, id, caption, map.getChildNodes(), def, parent, this, enabled);
		else if (as.compareTo("complexlist") == 0)
			return new ComplexListPFieldEditor(res, caption, map, def, parent, this, enabled);
		// Reached for any as value not listed above.
		return null;
	}

	/**
	 * loadDefault on each editor also writes the default to the project properties through
	 * valueChange.
	 */
	protected void performDefaults() {
		for (int i = 0; i < fields.size(); i++)
			((PFieldEditor) fields.get(i)).loadDefault();
		super.performDefaults();
	}

	/**
	 * Each change was already written as it happened; store only runs each editor's doStore hook.
	 * OK is never refused.
	 */
	public boolean performOk() {
		for (int i = 0; i < fields.size(); i++)
			((PFieldEditor) fields.get(i)).store();
		return true;
	}

	/**
	 * Each editor disposes its own controls before the page itself is disposed.
	 */
	public void dispose() {
		for (int i = 0; i < fields.size(); i++)
			((PFieldEditor) fields.get(i)).dispose();
		super.dispose();
	}
}
