package com.garvero.eclipse.frontend.properties;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.options.RMWTemplateOptions;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Combo editor that shows item captions but stores the value attribute of the chosen item.
 */
public class ComboPFieldEditor extends PFieldEditor {
		
	/**
	 * Combo control
	 */
	Combo cmb;		
		
	/**
	 * Node list of the items of this combo
	 */
	private NodeList children;	
	
	private Label label ;	
	private Composite parent ;
	
	/**
	 * Creates a ComboPFieldEditor component and lays the component out in the parent.
	 *  
	 * @param res An instance of a java resource
	 * @param name The qualified name of the option
	 * @param caption The caption to display for the combo
	 * @param def The default value of the option
	 * @param children The node list of the combo items
	 * @param src The source path used for checking which combo items are defined in the options
 	 * @param parent The Composite parent
	 * @param enabled True if the component is enabled, false otherwise	 
	 */
	public ComboPFieldEditor(Object res, String name, String caption, String def, NodeList children, String src, Composite parent, boolean enabled) {	
		super(res,name,caption,def,parent,enabled);

		this.children = children;
		label = new Label(parent,SWT.NONE);
		label.setText(this.getLabel() + ":");		
		label.setEnabled(this.enabled);
		
		cmb = new Combo(parent,SWT.DROP_DOWN);		
		cmb.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));									
		cmb.setEnabled(this.enabled);		
		// The item node list is attached to the combo so the listener can map the chosen caption
		// back to a value.
		cmb.setData(children);		
		cmb.addSelectionListener(new SelectionAdapter () {
			public void widgetSelected(SelectionEvent event) 			
			{														
				// Maps caption to value. If two items share a caption, the last one wins; if none
				// matches, "" is stored.
				setValue(getAttrByAttr((NodeList)cmb.getData(),"caption",cmb.getText(),"value"));													
				valueChange();
			}		
		});				
						
		RMWTemplateOptions wOptions = null ;
		RMWTemplateOptions pOptions = null ;
		
		//Create an instance of the RMWTemplateOptions class
		try {
			wOptions = new RMWTemplateOptions(RMWTemplateOptions.WORKSPACE_OPTIONS);
			pOptions = new RMWTemplateOptions(RMWTemplateOptions.PROJECT_OPTIONS);
		}
		catch (LegacyException e) {}
						
		/*
		 * Remove all case items that are not defined in the workspace options
		 * or project options
		 */
		for (int i=0; children != null && wOptions != null && pOptions != null && i < children.getLength();i++) {
			
			// Text and comment nodes between the elements are skipped.
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			
			String fValue = getAttr(children.item(i),"value") ;

			try {
				if (wOptions.checkAttribute(src + "/CASE[@NAME='" + fValue + "']")){
					//Defined in the workspace options
				}
				else {
					try {					
						if (pOptions.checkAttribute(src + "/CASE[@NAME='" + fValue + "']")){								
						}
						else {
							children.item(i).getParentNode().removeChild(children.item(i));				
							i--;
						}	
					}
				
					catch (LegacyException e) {}
				}
			}
			catch (LegacyException e) {}
							
		}
				
		//Add all valid case items to the combo list
		for (int i=0; children != null && i < children.getLength();i++) {						
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			
			String fCaption = getAttr(children.item(i),"caption");
			String fVisible = getAttr(children.item(i),"visible");
						
			// Items with visible="false" stay in the node list, so doLoad can still show a stored
			// value for them, but they are not offered in the drop-down.
			if (fVisible == null || fVisible.compareTo("false")!=0)				
				cmb.add(fCaption);
		}			
		
		// The label and combo were built above, so doFillIntoGrid is left empty.
		createControl(parent);						
	}			
	
	/**
	 * Returns the number of controls in the component (always 2).
	 * 
	 * @return 2
	 */
	public int getNumberOfControls() {	
		return 2 ;
	}
	
	/**
	 * Abstract method not used
	 */
	protected void doFillIntoGrid(Composite parent, int numColumns) {			
	}
	
	/**
	 * Refreshes the current PFieldEditor (combo) by setting its selection to the value read from the 
	 * associated resource.
	 */
	protected void doLoad() {		
		// Maps value to caption. A value with no matching item sets the text to "".
		cmb.setText(getAttrByAttr(children,"value",getValue(),"caption"));
	}
	
	/**
	 * Load default PFieldEditor text value.
	 */
	protected void doLoadDefault() {		
		cmb.setText(getAttrByAttr(children,"value",getDefault(),"caption"));
	}
	
	/**
	 * Abstract method not used
	 */
	protected void doStore() {
	}
	
	/**
	 * Disposes of the label and combo
	 */
	protected void doDispose() {
		label.dispose();
		cmb.dispose();		
	}

	/**
	 * Get the value of a specified attribute of the last element node in a Node List
	 * whose other attribute has a given value
	 * 	 
	 * @param nodes The specified Node List  	
	 * @param attr1 The name of the attribute to match  	
	 * @param val1 The value to match
	 * @param attr2 The name of the attribute whose value has to be returned  
	 *   
	 * @return The value of the attribute, or an empty string if no node matches
	 */
	final String getAttrByAttr(NodeList nodes,String attr1,String val1,String attr2) {
		String val2 = "";
		
		for (int i=0; nodes != null && i < nodes.getLength();i++) {									
			if (nodes.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
					
			String val = getAttr(nodes.item(i),attr1);	
	
			if (val.compareTo(val1)==0) {
				val2 = getAttr(nodes.item(i),attr2);			
			}							
		}		
		
		return val2 ;		
	}	
	
	/**
	 * Enables/disables the Label and Combo
	 */
	public void setEnabled(boolean val) {				
		cmb.setEnabled(val);
		label.setEnabled(val);
	}	
	
	/**
	 * Adjusts the Combo for horizontal span
	 * 
	 * @param numColumns The number of columns
	 */
	protected void adjustForNumColumns(int numColumns) {				
		GridData gd = (GridData)cmb.getLayoutData();
		// The label takes one column and the combo takes the rest. For example, 3 columns give the
		// combo a span of 2. The combo grabs extra space only when its span is exactly 1.
		gd.horizontalSpan = numColumns-1;			
		gd.grabExcessHorizontalSpace = gd.horizontalSpan == 1;		
	}	

}
