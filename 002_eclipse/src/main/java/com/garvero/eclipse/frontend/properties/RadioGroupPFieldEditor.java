/*
 * Shows one radio button per visible element child of the option's map, with its caption as the
 * label and its value attribute kept as the button's data. Selecting a button sets the editor's
 * value and writes it to the project properties at once. Load and load-default only move the
 * selection, and store does nothing.
 */
package com.garvero.eclipse.frontend.properties;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.w3c.dom.Node;

/**
 * Radio buttons of a project option, one per visible child {caption, value} of its map; the property
 * twin of RadioGroupFieldEditor.
 */
public class RadioGroupPFieldEditor extends PFieldEditor {

	private Node field;
	private Group group;
	/**
	 * The buttons in child order; select and setEnabled walk this list.
	 */
	private Vector buttons = new Vector();

	public RadioGroupPFieldEditor(Object res, String name, String caption, Node field, String def, Composite parent, boolean enabled) {
		super(res, name, caption, def, parent, enabled);
		// field must be set before createControl, because doFillIntoGrid reads it.
		this.field = field;
		createControl(parent);
	}

	protected void doFillIntoGrid(Composite parent, int numColumns) {
		group = new Group(parent, SWT.NONE);
		group.setText(getLabel());
		group.setLayout(new GridLayout());
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		for (Node n = field.getFirstChild(); n != null; n = n.getNextSibling()) {
			// A missing visible attribute reads as "", so the child is shown.
			if (n.getNodeType() != Node.ELEMENT_NODE || getAttr(n, "visible").compareTo("false") == 0)
				continue;
			final Button radio = new Button(group, SWT.RADIO);
			radio.setText(getAttr(n, "caption"));
			// A child without a value attribute gets "" as its data.
			radio.setData(getAttr(n, "value"));
			radio.setEnabled(enabled);
			radio.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					// SWT reports a selection event to the button being unchecked as well as to
					// the one being checked, so this test writes only the newly chosen value.
					if (radio.getSelection()) {
						setValue((String) radio.getData());
						valueChange();
					}
				}
			});
			buttons.add(radio);
		}
	}

	/**
	 * The match is exact and case-sensitive; for example, a stored "B" with data "a" and "b"
	 * leaves every button unselected.
	 */
	private void select(String value) {
		for (int i = 0; i < buttons.size(); i++)
			((Button) buttons.get(i)).setSelection(value.equals(((Button) buttons.get(i)).getData()));
	}

	protected void doLoad() {
		select(getValue());
	}

	/**
	 * Only shows the default; PFieldEditor.loadDefault then sets it as the value and writes it.
	 */
	protected void doLoadDefault() {
		select(getDefault());
	}

	protected void doStore() {
	}

	protected void doDispose() {
		group.dispose();
	}

	public int getNumberOfControls() {
		return 1;
	}

	public void setEnabled(boolean val) {
		for (int i = 0; i < buttons.size(); i++)
			((Button) buttons.get(i)).setEnabled(val);
	}

	protected void adjustForNumColumns(int numColumns) {
		((GridData) group.getLayoutData()).horizontalSpan = numColumns;
	}
}
