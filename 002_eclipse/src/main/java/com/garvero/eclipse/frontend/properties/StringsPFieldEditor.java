/*
 * Shows one check box per name in labels inside a group, and keeps the option as
 * "name=true|name=false" pairs through StringsFieldEditor's shared helpers. Every click rebuilds
 * the whole string from all the boxes and writes it to the project properties at once. Load reads
 * the stored string back into the boxes.
 */
package com.garvero.eclipse.frontend.properties;

import com.garvero.eclipse.frontend.preferences.StringsFieldEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * Check boxes of a project option held as "a=true|b=false", the property twin of StringsFieldEditor.
 */
public class StringsPFieldEditor extends PFieldEditor {

	private String labels;
	private Group group;
	private Button[] checks;

	public StringsPFieldEditor(Object res, String name, String caption, String labels, String def, Composite parent, boolean enabled) {
		super(res, name, caption, def, parent, enabled);
		// labels must be set before createControl, because doFillIntoGrid builds the boxes from
		// it.
		this.labels = labels;
		createControl(parent);
	}

	protected void doFillIntoGrid(Composite parent, int numColumns) {
		group = new Group(parent, SWT.NONE);
		group.setText(getLabel());
		// The boxes wrap after every fourth one.
		group.setLayout(new GridLayout(4, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		checks = StringsFieldEditor.createChecks(group, labels);
		for (int i = 0; i < checks.length; i++) {
			checks[i].setEnabled(enabled);
			// For example, with a checked and b unchecked, a click on either writes
			// "a=true|b=false" through valueChange.
			checks[i].addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent event) {
					setValue(StringsFieldEditor.valueOf(checks));
					valueChange();
				}
			});
		}
	}

	protected void doLoad() {
		// Matching ignores case, and names absent from the value stay unchecked.
		StringsFieldEditor.showValue(checks, getValue());
	}

	protected void doLoadDefault() {
		StringsFieldEditor.showValue(checks, getDefault());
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
		for (int i = 0; i < checks.length; i++)
			checks[i].setEnabled(val);
	}

	protected void adjustForNumColumns(int numColumns) {
		((GridData) group.getLayoutData()).horizontalSpan = numColumns;
	}
}
