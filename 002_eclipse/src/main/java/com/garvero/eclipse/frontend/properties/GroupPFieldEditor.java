package com.garvero.eclipse.frontend.properties;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Group box whose nested field editors are registered directly on the properties page rather than
 * stored by this editor.
 */
public class GroupPFieldEditor extends PFieldEditor {

	/**
	 * Group control
	 */
	private Group grp;		
	
	/**
	 * Node list of the fields of this group
	 */
	private NodeList children ;	
	
	/**
	 * Pointer to project properties page
	 */
	private ProjectProperties page ;
		
	/**
	 * The list of editor widgets
	 */
	private Vector editors = new Vector();
	
	/**
	 * Creates a GroupPFieldEditor component and lays the component out in the parent.
	 *   
	 * @param res An instance of a java resource
	 * @param name The qualified name of the option
	 * @param caption The caption to display for the group
	 * @param children The node list of the fields of the group
	 * @param def The default value of the option	 
 	 * @param parent The Composite parent
 	 * @param page The pointer to the project properties page
	 * @param enabled True if the component is enabled, false otherwise   
	 */
	public GroupPFieldEditor(Object res, String name, String caption, NodeList children, String def, Composite parent, ProjectProperties page, boolean enabled) {
			super(res,name,caption,def,parent,enabled);
			
			this.children = children;
			this.page = page ;
								
			createControl(parent);										
	}	
		
	/**
	 * Creates the group and the field editors it contains
	 * 
	 * @param parent The Composite parent
	 * @param numColumns The number of columns
	 */
	protected void doFillIntoGrid(Composite parent, int numColumns) {		
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// The span starts at 1 and is widened later by adjustForNumColumns.
		gd.horizontalSpan = 1;									
		
		grp = new 	Group(parent,SWT.NONE);
		grp.setText(this.getLabel());		
		grp.setEnabled(enabled);
		grp.setLayoutData(gd);
				
		for (int i=0; children != null && i < children.getLength();i++) {							
			if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;		
						
			Node fc = children.item(i);
			
			// Children without a caption attribute are skipped, even if they have an id.
			if (fc.getAttributes().getNamedItem("caption")==null)
				continue;					
						
			String Ncaption = getAttr(fc,"caption");			
			String Nid = getAttr(fc,"id");					
			String Nas = getAttr(fc,"as");					
			String Ndef = getAttr(fc,"default");				
			String Nvis = getAttr(fc,"visible");				
			String Nlabels = getAttr(fc,"labels"); 				
			String Nsrc = getAttr(fc,"src");									
										
			// Only text, checkbox, combo and strings are built here. Any other 'as' value adds
			// nothing, including group and radiogroup.
			if (Nvis.compareTo("false")!=0) {										
				if (Nas.compareTo("text") == 0) {																				
					PFieldEditor fe = new TextPFieldEditor(getResource(),Nid,Ncaption,Ndef,grp,enabled);
					// Added to the page so it loads and stores the field, and kept in editors so
					// setEnabled reaches it.
					page.addField(fe);	
					editors.add(fe);					
				}
				else if (Nas.compareTo("checkbox") == 0) {								
					PFieldEditor fe = new BooleanPFieldEditor(getResource(),Nid,Ncaption,Ndef,grp,enabled);
					page.addField(fe);
					editors.add(fe);						
				}			
				else if (Nas.compareTo("combo") == 0) {
					PFieldEditor fe = new ComboPFieldEditor(getResource(),Nid,Ncaption,Ndef,fc.getChildNodes(),Nsrc,grp,enabled);
					page.addField(fe);
					editors.add(fe);										
				}
				else if (Nas.compareTo("strings") == 0) {											
					PFieldEditor fe = new StringsPFieldEditor(getResource(),Nid,Ncaption,Nlabels,Ndef,grp,enabled);
					page.addField(fe);
					editors.add(fe);									
				}								
			}								
		}
	}
	
	/**
	 * Abstract method not used
	 */
	protected void doLoad() {
	}
	
	/**
	 * Abstract method not used
	 */
	protected void doLoadDefault() {		
	}
	
	/**
	 * Abstract method not used
	 */
	protected void doStore() {
	}
	
	/**
	 * Disposes of the group
	 */
	protected void doDispose() {
		// The nested controls are children of grp, so disposing grp disposes them as well.
		grp.dispose();			
	}	
	
	/**
	 * Method returns the number of controls in the component (always 1).
	 * 
	 * @return 1
	 */
	public int getNumberOfControls() {
		return 1;
	}
			
	/**
	 * Enables/disables the group and all fields within this group
	 */
	public void setEnabled(boolean val) {
		// Each nested editor is also switched, so that its own controls show the new state.
		grp.setEnabled(val);
		
		for (int i=0; i < editors.size();i++)
			((PFieldEditor)editors.elementAt(i)).setEnabled(val);
	}			
	
	/**
	 * Adjusts the group for horizontal span
	 * 
	 * @param numColumns The number of columns
	 */
	protected void adjustForNumColumns(int numColumns) {			
		((GridData)grp.getLayoutData()).horizontalSpan = numColumns;
	}	
}
