package com.garvero.eclipse.frontend.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;

/**
 * A set of check boxes, one per name of the labels attribute ("a|b|c"). The option value holds each
 * name with its state, "a=true|b=false|c=true", the form the readers of these options split.
 */
public class StringsFieldEditor extends FieldEditor {

	private String labels;
	private Group group;
	private Button[] checks;

	public StringsFieldEditor(String name, String caption, String labels, Composite parent) {
		this.labels = labels;
		init(name, caption);
		createControl(parent);
	}

	/**
	 * Creates a check box in the group for each name of labels.
	 */
	public static Button[] createChecks(Group group, String labels) {
		String[] names = labels.length() == 0 ? new String[0] : labels.split("\\|");
		Button[] checks = new Button[names.length];
		for (int i = 0; i < names.length; i++) {
			checks[i] = new Button(group, SWT.CHECK);
			checks[i].setText(names[i]);
		}
		return checks;
	}

	/**
	 * Checks each box whose name stands in value as "name=true".
	 */
	public static void showValue(Button[] checks, String value) {
		for (int i = 0; i < checks.length; i++)
			checks[i].setSelection(("|" + value + "|").toLowerCase().indexOf(("|" + checks[i].getText() + "=true|").toLowerCase()) != -1);
	}

	public static String valueOf(Button[] checks) {
		StringBuffer value = new StringBuffer();
		for (int i = 0; i < checks.length; i++)
			value.append(i == 0 ? "" : "|").append(checks[i].getText()).append('=').append(checks[i].getSelection());
		return value.toString();
	}

	protected void doFillIntoGrid(Composite parent, int numColumns) {
		group = new Group(parent, SWT.NONE);
		group.setText(getLabelText());
		group.setLayout(new GridLayout(4, false));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = numColumns;
		group.setLayoutData(gd);
		checks = createChecks(group, labels);
	}

	protected void doLoad() {
		showValue(checks, getPreferenceStore().getString(getPreferenceName()));
	}

	protected void doLoadDefault() {
		showValue(checks, getPreferenceStore().getDefaultString(getPreferenceName()));
	}

	protected void doStore() {
		getPreferenceStore().setValue(getPreferenceName(), valueOf(checks));
	}

	public int getNumberOfControls() {
		return 1;
	}

	protected void adjustForNumColumns(int numColumns) {
		((GridData) group.getLayoutData()).horizontalSpan = numColumns;
	}
}
