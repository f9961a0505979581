package com.garvero.eclipse.frontend.properties;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.w3c.dom.Node;

/**
 * Shows a list of captions with a stacked panel of nested field editors for the selected entry.
 * The list itself holds no value, so load and store do nothing.
 */
public class ComplexListPFieldEditor extends PFieldEditor {

	private Node field ;	
	private ProjectProperties page;
	private List list ;
	private Label title ;	
	private Vector editors = new Vector();
			
	/**
	 * Stack layout widgets
	 */
	private Composite [] widgets ;	
	
	/**
	 * Creates a ComplexListPFieldEditor component, lays it out and activates the
	 * widget of the top list item.
	 *  
	 * @param res An instance of a java resource
	 * @param caption The caption to display for the list
	 * @param field The node whose children define the list items
	 * @param def The default value of the option
 	 * @param parent The Composite parent
 	 * @param page The project properties page
	 * @param enabled True if the component is enabled, false otherwise
	 * 
	 */
	public ComplexListPFieldEditor(Object res, String caption, Node field, String def, Composite parent, ProjectProperties page, boolean enabled) {
		// Every instance uses the fixed name "complexList".
		super(res,"complexList",caption,def,parent,enabled);
		this.field = field ;
		this.page = page ;	
		
		createControl(parent);
		// Runs after createControl has built the list, and shows the top entry's panel from the
		// start.
		list.setSelection(list.getTopIndex());
		selectionChanged();
	}		
	
	/**
	 * Returns the number of controls in the component (always 1).
	 * 
	 * @return 1
	 */
	public int getNumberOfControls() {	
		return 1 ;
	}

	/**
	 * Lays out the title, the list and the stacked option widgets
	 * 
	 * @param parent The Composite parent 
	 * @param numColumns The number of columns
	 */
	protected void doFillIntoGrid(Composite parent, int numColumns) {			
		
		GridData gd = new GridData(GridData.FILL_HORIZONTAL); 
		gd.horizontalSpan= numColumns;
		// Sets the layout data of the parent composite itself, not of a child control.
		parent.setLayoutData(gd);
		
		title = new Label(parent,SWT.NONE);			
		title.setLayoutData(new GridData());	
		
		list = new List(parent, SWT.V_SCROLL | SWT.BORDER);		
		GridData listData = new GridData(GridData.FILL_HORIZONTAL);				
		listData.heightHint = 62;		
		listData.horizontalSpan = 2;
		list.setLayoutData(listData);		
		list.setEnabled(enabled);		
		list.addSelectionListener(new SelectionAdapter() {		
			public void widgetSelected(SelectionEvent e) {	
				selectionChanged();			
			}				
		});
		
		title.setText(this.getLabel());			
		int k = 0;
				
		//Count the child element nodes that have a caption
		for (int i=0; field != null && i < field.getChildNodes().getLength();i++) {				
			
			if (field.getChildNodes().item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			
			Node fc = field.getChildNodes().item(i);
			
			if (fc.getAttributes().getNamedItem("caption")==null)
				continue;
		
			k += 1;
		}		
		
		//Create composite parent for widgets		
		Composite newParent = new Composite(parent, SWT.NONE);
		StackLayout stack1 = new StackLayout();
		newParent.setLayout(stack1);
		
		//Create widget array
		widgets = new Composite[k];
		
		// From here k is the next free slot, which matches the list index of the next entry added.
		k = 0;
		
		//Fill in the list and widgets
		for (int i=0; field != null && i < field.getChildNodes().getLength();i++) {							
			if (field.getChildNodes().item(i).getNodeType() != Node.ELEMENT_NODE)
				continue;
			
			Node fc = field.getChildNodes().item(i);
			
			if (fc.getAttributes().getNamedItem("caption")==null)
				continue;
						
			String fieldCaption = getAttr(fc,"caption");			
			String fieldVisible = getAttr(fc,"visible");										
			
			// Hidden entries get neither a list item nor a panel.
			if (fieldVisible.compareTo("false")!=0) {				
				list.add(fieldCaption);					
				
				GridLayout layout = new GridLayout();
				layout.numColumns = 1;
	    		layout.marginHeight = 0;
	    		layout.marginWidth = 0;
				
				widgets[k] = new Composite(newParent,SWT.NONE);
				widgets[k].setLayout(layout);										
				
				// Panels start hidden; activate reveals exactly one of them.
				widgets[k].setVisible(false);				
				
				for (int n=0; fc != null && n < fc.getChildNodes().getLength();n++) {							
					if (fc.getChildNodes().item(n).getNodeType() != Node.ELEMENT_NODE)
						continue;		
								
					Node nfc = fc.getChildNodes().item(n);				
					
					String Ncaption = getAttr(nfc,"caption");
					String Nid = getAttr(nfc,"id");			
					String Nas = getAttr(nfc,"as");
					String Ndef = getAttr(nfc,"default");
					String Nvis = getAttr(nfc,"visible");
					String Nlabels = getAttr(nfc,"labels"); 
					String Nsrc = getAttr(nfc,"src");
										
					//Add new level of fields to the page
					if (Nvis.compareTo("false")!=0) {
						
						if (Nas.compareTo("text") == 0) {																				
							PFieldEditor fe = new TextPFieldEditor(getResource(),Nid,Ncaption,Ndef,widgets[k],enabled);
							// Each nested editor is added to the page so the page loads and stores
							// it, and kept in editors so setEnabled reaches it.
							page.addField(fe);	
							editors.add(fe);					
						}
						else if (Nas.compareTo("checkbox") == 0) {									
							PFieldEditor fe = new BooleanPFieldEditor(getResource(),Nid,Ncaption,Ndef,widgets[k],enabled);
							page.addField(fe);
							editors.add(fe);											
						}			
						else if (Nas.compareTo("combo") == 0) {
							PFieldEditor fe = new ComboPFieldEditor(getResource(),Nid,Ncaption,Ndef,nfc.getChildNodes(),Nsrc,widgets[k],enabled);
							page.addField(fe);
							editors.add(fe);	
						}
						else if (Nas.compareTo("strings") == 0) {											
							PFieldEditor fe = new StringsPFieldEditor(getResource(),Nid,Ncaption,Nlabels,Ndef,widgets[k],enabled);
							page.addField(fe);
							editors.add(fe);
						}
						else if (Nas.compareTo("group") == 0) {
							PFieldEditor fe = new GroupPFieldEditor(getResource(),Nid,Ncaption,nfc.getChildNodes(),Ndef,widgets[k],page,enabled);
							page.addField(fe);	
							editors.add(fe);
						}
						else if (Nas.compareTo("radiogroup") == 0) {
							// The radio group is created with true rather than the enabled flag.
							// setEnabled still applies to it later.
							PFieldEditor fe = new RadioGroupPFieldEditor(getResource(),Nid,Ncaption,nfc,Ndef,widgets[k],true);
							page.addField(fe);
							editors.add(fe);
						}
					}						
				}
				// A panel with no visible fields is disposed together with its list item. k is not
				// advanced, so the next entry reuses the slot and list index i stays paired with
				// widgets[i].
				if (widgets[k].getChildren().length == 0) {
					widgets[k].dispose();
					widgets[k] = null ;
					list.remove(k);			
				}
				else {
					k++;
				}
			}						
		}
		
		stack1.topControl = widgets.length > 0 ? widgets[0] : null;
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
	 * Disposes of the list
	 */
	protected void doDispose() {		
		list.dispose();
	}	
	
	/**
	 * Activates the stack layout depending on the selected item in the list
	 */
	public void selectionChanged() {				
		activate(list.getSelectionIndex());
	}		
	
	/**
	 * Activate the stack layout widget of the specified index
	 * 	 
	 * @param idx Index of the stack layout widget
	 *   
	 */
	public void activate(int idx) {	
				
		//Invalid selection - select the top item
		if (idx == -1)
			idx = 0;
				
		//Hide all widgets
		for (int i=0; i < widgets.length;i++) {
			if (widgets[i] != null)
				widgets[i].setVisible(false);
		}
				
		//Reveal the selected widget
		if (idx < widgets.length && widgets[idx] != null) {
			((StackLayout)widgets[idx].getParent().getLayout()).topControl = widgets[idx];
			widgets[idx].setVisible(true);
		}
	}	
	
	/**
	 * Enables/disables the list, the title and all contained fields
	 */
	public void setEnabled(boolean val) {		
		list.setEnabled(val);
		title.setEnabled(val);			
		
		for (int i=0; i < editors.size();i++)
			((PFieldEditor)editors.elementAt(i)).setEnabled(val);
	}		
	
	/**
	 * Adjusts the title and list for horizontal span
	 * 
	 * @param numColumns The number of columns
	 */
	protected void adjustForNumColumns(int numColumns) {
		((GridData)title.getLayoutData()).horizontalSpan = numColumns;
		((GridData)list.getLayoutData()).horizontalSpan = numColumns;
	}
}
