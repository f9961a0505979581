/*
 * A resizable dialog showing one `HCObject` supplied by the caller. The title is built from the
 * object's caption. The top row shows the entity's icon and description, followed by a label and a
 * two-column table listing each attribute of the entity next to the object's value for it. Errors
 * from the hypercode calls are swallowed, so the affected title, label or table rows are simply
 * left unfilled. The only button is a default button with id 0.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.hypercode.HCAttr;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.util.RCollection;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWMessages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.dialogs.SelectionDialog;

public class ProgramContextProperties extends SelectionDialog {
	
	/**
	 * Given in dialog units and converted to pixels for the table's height hint, so the height
	 * scales with the dialog font.
	 */
	private final static int TABLE_HEIGHT = 200;

	// the attribute table
	private Table attributes;
	// Titles for the columns
	private String[] columnTitles = {
		RMWEclipsePlugin.getResourceString("ProgramContextProperties_columnTitles_Attribute"), 
		RMWEclipsePlugin.getResourceString("ProgramContextProperties_columnTitles_Value")
	};

	/**
	 * Read when the shell is configured and again when the area and table are built, so it must be
	 * non-null before the dialog opens.
	 */
	private HCObject hcobj;

	public ProgramContextProperties(Shell shell, HCObject _hcobj) {
		super(shell);
		hcobj = _hcobj;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * `setTitle` has to run before `super.configureShell`, which is where `SelectionDialog`
	 * applies a stored title to the shell. If the caption cannot be read, no title is stored.
	 */
	protected void configureShell(Shell shell) {
		String s;
		try {
			s = RMWMessages.getFormattedString(RMWEclipsePlugin.getResourceString("ProgramContextProperties_configureShell_setTitle"), hcobj.getCaption());
			setTitle(s);
		}
		catch (LegacyException e) {
		}
		super.configureShell(shell);
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// Id 0 is the value of `IDialogConstants.OK_ID`, and this is the only button, so the
		// dialog can be closed from the button bar only by confirming.
		createButton(parent, 0, IDialogConstants.OK_LABEL, true);
	}

	/**
	 * @see Dialog#createDialogArea(Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		Label label, label4, labeli;
		Composite container = (Composite) super.createDialogArea(parent);
        Composite group = new Composite(container, SWT.NONE);
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		group.setFont(parent.getFont());
        GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 8;
		// Two columns put the icon label and the description label side by side.
		layout.numColumns = 2;
		group.setLayout(layout);
		labeli = new Label(group, SWT.NONE);
		try {
			// The image key is "HiperView/" followed by the entity's icon name; if the name cannot
			// be read, the label stays empty.
			labeli.setImage(RMWEclipsePlugin.getDefault().getImage("HiperView/"+hcobj.getEntityIcon()));
		}
		catch (HCException e) {
		}
		label = new Label(group, SWT.NONE);
		try {
			label.setText(hcobj.getEntity().getDescription());
		}
		catch (HCException e) {
		}
		label4 = new Label(container, SWT.NONE);
		GridData data4 = new GridData();
		data4.horizontalSpan = 8;
		label4.setText(RMWEclipsePlugin.getResourceString("ProgramContextProperties_createDialogArea_label4_setText"));
		label4.setLayoutData(data4);
		this.createTable(container);
		return container;
	}		

	/**
	 * Builds a bordered, single-selection, scrollable table with one column per title, each 120
	 * dialog units wide. It adds one row per attribute of the object's entity, with the value
	 * fetched from the object by that attribute's name.
	 */
	protected void createTable(Composite parent) {
		// create our Table
		this.attributes = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		this.attributes.setHeaderVisible(true);
		this.attributes.setLinesVisible(true);
		this.attributes.setFont(parent.getFont());
				
		int[] columnWidths = {
			convertHorizontalDLUsToPixels(120),
			convertHorizontalDLUsToPixels(120)
		};
		// `columnWidths` is indexed by title position, so adding a title without adding a width
		// would run past the array.
		for (int i = 0; i < this.columnTitles.length; i++) {
			TableColumn column = new TableColumn(this.attributes, SWT.NONE);
			column.setWidth(columnWidths[i]);
			column.setText(this.columnTitles[i]);
		}
		// An `HCException` ends the filling early; rows already added remain in the table.
		try {
			RCollection col = hcobj.getEntity().getAttrs();
			for (int i=0;i<col.Count();i++) {
				TableItem item = new TableItem(this.attributes, SWT.NONE);
				String attrname = ((HCAttr)col.Item(i)).getName();
				item.setText(new String[] {
					attrname,
					hcobj.getAttribute(attrname) });
			}
		}
		catch (HCException e) {
		}
		// Filling and grabbing space both ways lets the table grow when the resizable dialog is
		// enlarged, starting from the `TABLE_HEIGHT` hint.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.heightHint = convertVerticalDLUsToPixels(TABLE_HEIGHT);
		this.attributes.setLayoutData(gridData);
	}
}
