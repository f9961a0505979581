package com.garvero.eclipse.frontend.properties;

import com.garvero.eclipse.PreferenceConstants;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.w3c.dom.Node;

/**
 * Field editor of a project option. The value is read from the project's properties (or, when the
 * project page does not use its own settings, from the workspace preferences) and written back to
 * the project's properties whenever the user changes it. Subclasses set their own fields after
 * this constructor and then call createControl.
 */
public abstract class PFieldEditor {

	private Object res;
	private String name;
	private String caption;
	private String def;
	protected boolean enabled;
	private String value;

	public PFieldEditor(Object res, String name, String caption, String def, Composite parent, boolean enabled) {
		this.res = res;
		this.name = name;
		this.caption = caption;
		this.def = def;
		this.enabled = enabled;
	}

	protected void createControl(Composite parent) {
		GridLayout layout = new GridLayout();
		layout.numColumns = getNumberOfControls();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);
		doFillIntoGrid(parent, layout.numColumns);
	}

	public String getLabel() {
		return caption;
	}

	public Object getResource() {
		return res;
	}

	public String getDefault() {
		return def;
	}

	/**
	 * The value last set, else the option's current value; never null.
	 */
	public String getValue() {
		if (value == null)
			value = PreferenceConstants.getProperty(name, res);
		return value == null ? "" : value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Reports the value set to the project's properties.
	 */
	public void valueChange() {
		PreferenceConstants.setProperty(res, name, value);
	}

	public void load() {
		value = null;
		doLoad();
	}

	public void loadDefault() {
		doLoadDefault();
		setValue(def);
		valueChange();
	}

	public void store() {
		doStore();
	}

	public void dispose() {
		doDispose();
	}

	/**
	 * The attribute's value, or "" when the node has none.
	 */
	protected String getAttr(Node n, String attr) {
		Node item = n.getAttributes().getNamedItem(attr);
		return item != null ? item.getNodeValue() : "";
	}

	protected abstract void doFillIntoGrid(Composite parent, int numColumns);

	protected abstract void doLoad();

	protected abstract void doLoadDefault();

	protected abstract void doStore();

	protected abstract void doDispose();

	protected abstract void adjustForNumColumns(int numColumns);

	public abstract int getNumberOfControls();

	public abstract void setEnabled(boolean val);
}
