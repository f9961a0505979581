/*
 * A field editor shows a titled list on the left and a stack of pages, one per visible list entry,
 * built from the child elements of a DOM node. Each page holds field editors chosen by the "as"
 * attribute of that entry's children. Every one of those editors is registered with the owning
 * WorkspaceOptions page and gets a default in the plugin preference store, so this editor's own
 * load and store methods do nothing. Selecting a list entry calls activate, which shows the
 * matching page; SelectionChangeListener forwards list events to it.
 */
package com.garvero.eclipse.frontend.preferences;

import com.garvero.eclipse.RMWEclipsePlugin;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.w3c.dom.Node;

public final class ComplexListFieldEditor extends FieldEditor {

  private List list;
  private Composite parent;
  private Node field;
  private WorkspaceOptions page;
  private IPreferenceStore store;
  private String caption;
  private Label title;
  private Composite[] widgets;

  /**
   * The name argument is not used here.
   */
  public ComplexListFieldEditor(String name, String caption, Node field, Composite parent, WorkspaceOptions page) {
    this.field = field;
    this.page = page;
    this.parent = parent;
    this.caption = caption;
    this.store = RMWEclipsePlugin.getDefault().getPreferenceStore(); 
    createControl(parent);
  }
	
	/**
	 * Creates the controls for this field editor and shows the
	 * page of the first list entry.
	 * @param parent the parent control
	 */
	protected void createControl(Composite parent) {
		GridLayout layout = new GridLayout();
		// getNumberOfControls returns 1, so the parent is given a one-column grid.
		layout.numColumns = getNumberOfControls();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		parent.setLayout(layout);
		doFillIntoGrid(parent, layout.numColumns);
		// Selects the top entry so a page is visible straight away; with an empty list the index
		// becomes -1 and activate treats it as 0.
		list.setSelection(list.getTopIndex());
		this.selectionChanged();
	}

	protected void doLoad() {
	}

	protected void doLoadDefault() {
		setPresentsDefaultValue(false);
	}

	protected void doStore() {
	}

	public int getNumberOfControls() {
		return 1;
	}

	/**
	 * @return always <code>null</code>
	 */
	protected String getNewInputObject() {
		return null;
	}

	/**
	 * @return always <code>null</code>
	 */
	protected String createList(String[] items) {
		return null;
	}

	protected String[] parseString(String items) {
		return null;
	}

	protected void adjustForNumColumns(int numColumns) {
		GridData gd = (GridData)title.getLayoutData();
		gd.horizontalSpan = numColumns;

		// There is an assumption that the list always takes up at least one column.
		// That is, that there are not other fields in the row. 
		gd = (GridData)list.getLayoutData();
		gd.horizontalSpan = numColumns;
	}

	/*
	* @see FieldEditor.doFillIntoGrid(Composite, int)
	*/
	protected void doFillIntoGrid(Composite parent, int numColumns) {

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = numColumns;
		parent.setLayoutData(gd);
			title = new Label(parent, SWT.NONE);
			gd = new GridData();

			title.setLayoutData(gd);

			list = new List(parent, SWT.BORDER | SWT.V_SCROLL);
			gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.heightHint = 62;
			gd.horizontalSpan = 2;
			list.setLayoutData(gd);
		
			list.addSelectionListener(new SelectionChangeListener(this));

		title.setText(this.caption);

		// The first pass counts the entries that have a caption, including hidden ones, to size
		// widgets. Hidden or empty entries therefore leave null slots at the end of the array.
		int j = 0;

		for (int i = 0; field != null && i < field.getChildNodes().getLength(); i++ ) {
			Node fc = field.getChildNodes().item(i);

			if(fc.getNodeType() == Node.ELEMENT_NODE && fc.getAttributes().getNamedItem("caption") != null){
			    j++;
			}
	    }

	    Composite newParent = new Composite(parent, SWT.NONE);
	    StackLayout stack1 = new StackLayout();
	    newParent.setLayout(stack1);
	    
	    widgets = new Composite[j];

	    j = 0;
		for (int i = 0; field != null && i < field.getChildNodes().getLength(); i++ ) {

			Node fc = field.getChildNodes().item(i);

			if(fc.getNodeType() == Node.ELEMENT_NODE && fc.getAttributes().getNamedItem("caption") != null){

				String fieldCaption = this.getAttr(fc, "caption");
				String fieldVisible = this.getAttr(fc, "visible");

				// A hidden entry gets neither a list item nor a page, and j does not advance.
				if(fieldVisible.compareTo("false") == 0){ 
				}else {
					list.add(fieldCaption);

					GridLayout layout = new GridLayout();
				    layout.numColumns = 1;
				    layout.marginHeight = 0;
				    layout.marginWidth = 0;
				   	
				   	widgets[j] = new Composite(newParent, SWT.NONE);
				    widgets[j].setLayout(layout);
				    widgets[j].setVisible(false);

					for(int k=0; fc != null && k<fc.getChildNodes().getLength(); k++){
						Node nfc = fc.getChildNodes().item(k);

						if(nfc.getNodeType() == Node.ELEMENT_NODE && nfc.getAttributes().getNamedItem("caption") != null){
							String caption = this.getAttr(nfc, "caption");
							String id = this.getAttr(nfc, "id");
							String as = this.getAttr(nfc, "as");
							String def = this.getAttr(nfc, "default");
							String vis = this.getAttr(nfc, "visible");
							String lbl = this.getAttr(nfc, "labels");
							this.getAttr(nfc, "dependency");
							String src = this.getAttr(nfc, "src");

							if(vis.compareTo("false") == 0){
							}else{

								if(as.compareTo("text") == 0){
									// Defaults are registered before the editor is created, so
									// restoring defaults has a value to show.
									store.setDefault(id, def);
									page.addFieldEditor(new StringFieldEditor(id, caption+":", widgets[j]));
								}else if(as.compareTo("radiogroup") == 0){
									store.setDefault(id, def);

									// The first pass counts the visible radio options to size the
									// array, and the second pass fills it. For example, three
									// options with one marked visible="false" give a 2x2 array of
									// caption and value pairs.
									int p=0;

									for(int m=0; nfc != null && m<nfc.getChildNodes().getLength(); m++){
										Node radioNode = nfc.getChildNodes().item(m);
										if(radioNode.getNodeType() == Node.ELEMENT_NODE){
											String visible = this.getAttr(radioNode, "visible");
											if(visible.compareTo("false") == 0){
											}else{
												p++;
											}
										}
									}

									String[][] labelValues = new String[p][2];

									p=0;
									for(int m=0; nfc != null && m<nfc.getChildNodes().getLength(); m++){
										Node radioNode = nfc.getChildNodes().item(m);
										if(radioNode.getNodeType() == Node.ELEMENT_NODE){
											String visible = this.getAttr(radioNode, "visible");
											if(visible.compareTo("false") == 0){
											}else{
												labelValues[p][0] = this.getAttr(radioNode, "caption");
												labelValues[p][1] = this.getAttr(radioNode, "value");
												p++;
											}
										}
									}
									page.addFieldEditor(new RadioGroupFieldEditor(id, caption, 1, labelValues, widgets[j], true));
								}else if(as.compareTo("checkbox") == 0){

									// Only the exact string "true" gives a true default; anything
									// else, including "", gives false.
									if(def.compareTo("true") == 0)
										store.setDefault(id, true);
									else
										store.setDefault(id, false);

									FieldEditor fe = new BooleanFieldEditor(id, caption, widgets[j]);
									page.addFieldEditor(fe);
								}else if(as.compareTo("strings") == 0){
									store.setDefault(id, def);
									page.addFieldEditor(new StringsFieldEditor(id, caption, lbl, widgets[j]));
								}else if(as.compareTo("complexlist") == 0){
									store.setDefault(id, def);
									// Nested complex lists recurse through this same constructor
									// with the child node.
									page.addFieldEditor(new ComplexListFieldEditor(id, caption, nfc, widgets[j], page));
								}else if(as.compareTo("color") == 0){
									store.setDefault(id, def);
									page.addFieldEditor(new ColorFieldEditor(id, caption, widgets[j]));
								}else if(as.compareTo("combo") == 0){
									store.setDefault(id, def);
									page.addFieldEditor(new ComboFieldEditor(id, caption, nfc.getChildNodes(), src, widgets[j]));
								}else if(as.compareTo("group") == 0){
									// Group entries register no default here.
									page.addFieldEditor(new GroupFieldEditor(caption, nfc.getChildNodes(), widgets[j], page));
								}
							}
						}
					}

					// A page that ended up with no controls is discarded and its list item
					// removed. Because j advances only for kept pages, list index j and widgets[j]
					// always refer to the same entry.
					if(widgets[j].getChildren().length == 0){
						widgets[j].dispose();
						widgets[j] = null;
						list.remove(j);
					}else j++;
				}
			}
		}

		// With no pages the stack has no top control.
		stack1.topControl = widgets.length > 0 ? widgets[0] : null;
	}
	
	public void selectionChanged(){
		activate(list.getSelectionIndex());
	}
	
	public void activate(int idx){
		// -1 is what the list reports when nothing is selected; the first page is shown instead.
		if(idx == -1) idx = 0;
		for(int i=0; i<widgets.length; i++){
			if(widgets[i]!=null)
				widgets[i].setVisible(false);
		}
		
		// An index past the array, or one that points at a null slot, leaves every page hidden.
		if(idx < widgets.length && widgets[idx]!=null) {
			((StackLayout)widgets[idx].getParent().getLayout()).topControl = widgets[idx];
			widgets[idx].setVisible(true);
		}
	}
	
	private String getAttr(Node n, String attr) {
    Node item = n.getAttributes().getNamedItem(attr);
   
    if(item != null)
	return item.getNodeValue();
    else return "";
  }
}
