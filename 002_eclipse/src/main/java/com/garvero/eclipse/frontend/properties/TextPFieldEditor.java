/*
 * Shows a label and a single-line text field for a project option; each edit sets the value and
 * writes it to the project properties at once.
 */
package com.garvero.eclipse.frontend.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Label and text field of a project option, the property twin of StringFieldEditor.
 */
public class TextPFieldEditor extends PFieldEditor {

	private Label label;
	private Text text;

	public TextPFieldEditor(Object res, String name, String caption, String def, Composite parent, boolean enabled) {
		super(res, name, caption, def, parent, enabled);
		createControl(parent);
	}

	protected void doFillIntoGrid(Composite parent, int numColumns) {
		label = new Label(parent, SWT.NONE);
		label.setText(getLabel() + ":");
		label.setEnabled(enabled);
		text = new Text(parent, SWT.SINGLE | SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text.setEnabled(enabled);
		// SWT also fires the modify event on setText, so doLoad and doLoadDefault write the shown
		// text back to the properties as well.
		text.addModifyListener(e -> {
			setValue(text.getText());
			valueChange();
		});
	}

	protected void doLoad() {
		text.setText(getValue());
	}

	protected void doLoadDefault() {
		text.setText(getDefault());
	}

	protected void doStore() {
	}

	protected void doDispose() {
		label.dispose();
		text.dispose();
	}

	public int getNumberOfControls() {
		// The label and the text field; createControl uses this count as the parent's column
		// count.
		return 2;
	}

	public void setEnabled(boolean val) {
		label.setEnabled(val);
		text.setEnabled(val);
	}

	/**
	 * The text field spans every column except the label's.
	 */
	protected void adjustForNumColumns(int numColumns) {
		((GridData) text.getLayoutData()).horizontalSpan = numColumns - 1;
	}
}
