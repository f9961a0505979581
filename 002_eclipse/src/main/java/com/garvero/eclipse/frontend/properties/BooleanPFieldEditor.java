package com.garvero.eclipse.frontend.properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Check box editor whose option value is held as the string "true" or "false".
 */
public class BooleanPFieldEditor extends PFieldEditor {

	/**
	 * Check box control
	 */
	Button check ;	
	private Label label ;		
	private Composite parent;
	
	
	/**
	 * Creates a BooleanPFieldEditor component and lays the component out in the parent.
	 *  
	 * @param res An instance of a java resource
	 * @param name The qualified name of the option
	 * @param caption The caption to display for the check box
	 * @param def The default value of the option
 	 * @param parent The Composite parent
	 * @param enabled True if the component is enabled, false otherwise
	 * 
	 */
	public BooleanPFieldEditor(Object res, String name, String caption, String def,
			Composite parent, boolean enabled) {
			super(res,name,caption,def,parent,enabled);			
			// The check box exists only after this call. doLoad, setEnabled and
			// adjustForNumColumns all dereference it.
			this.createControl(parent);											
	}
		
	/**
	 * Lays the PFieldEditor (check box) using the specified number of columns.
	 *  
	 * @param parent The Composite parent
	 * @param numColumns The number of columns
	 */
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		check = new Button(parent,SWT.CHECK);			
		check.setText(this.getLabel());
		check.setEnabled(enabled);
		check.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected(SelectionEvent event) 			
			{	
				// The value is set and reported on every click, so doStore has nothing left to do.
				if (check.getSelection())
					setValue("true");
				else
					setValue("false");
				
				valueChange();
			}		
		});
		// A new GridData is attached so that adjustForNumColumns can cast it and set its span.
		check.setLayoutData(new GridData());			
	}
	
	/**
	 * Refreshes the current PFieldEditor (check box) by setting its selection to the value read from the 
	 * associated resource.
	 */
	protected void doLoad() {		
		String script = this.getValue();
		
		// Any value other than exactly "true" clears the box, including "".
		if (script.compareTo("true")==0)	
			check.setSelection(true);
		else
			check.setSelection(false);	
	}
	
	/**
	 * Load default PFieldEditor value.
	 */
	protected void doLoadDefault() {
		String def = getDefault();
		
		// The same rule applies to the default: only "true" checks the box.
		if (def.compareTo("true")==0) {			
			check.setSelection(true);
		}
		else {			
			check.setSelection(false);
		}	
	}
				
	/**
	 * Abstract method not used
	 */
	protected void doStore() {	
	}
	
	/**
	 * Disposes of the check box
	 */
	protected void doDispose() {			
		check.dispose();			
	}
	
	/**
	 * Returns the number of controls in the component (always 1).
	 * 
	 * @return 1
	 */
	public int getNumberOfControls() {
		 return 1;			
	}
	
	/**
	 * Sets the check box enabled
	 */
	public void setEnabled(boolean val){
		check.setEnabled(val);
	}
		
	/**
	 * Adjusts the check box for horizontal span
	 * 
	 * @param numColumns The number of columns
	 */
	protected void adjustForNumColumns(int numColumns) {
		((GridData) check.getLayoutData()).horizontalSpan= numColumns;
	}	
	
}
