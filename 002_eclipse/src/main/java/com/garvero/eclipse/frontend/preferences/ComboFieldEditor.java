/*
 * A field editor shows a label and a combo built from DOM option elements. Each option's "caption"
 * is what is displayed and its "value" is what is stored. Before the combo is filled, options that
 * neither the workspace nor the project template options recognise are removed from the DOM
 * itself. Load and store translate between the two attributes through getAttrByAttr.
 */
package com.garvero.eclipse.frontend.preferences;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.options.RMWTemplateOptions;
import com.garvero.eclipse.RMWEclipsePlugin;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ComboFieldEditor extends FieldEditor {

  private String name;
  private String caption;
  private Composite parent;
  private Combo cmb;
  private Label label;
  private NodeList children;
  private IPreferenceStore store;
  private String src;

  private int test = 0;

  public ComboFieldEditor(String name, String caption, NodeList children, String src, Composite parent){
    this.name = name;
    this.caption = caption;
    this.children = children;
    this.parent = parent;
    this.src = src;
    this.store = RMWEclipsePlugin.getDefault().getPreferenceStore();

    // The fields must be assigned before this call, because createControl calls doFillIntoGrid,
    // which reads children and src.
    createControl(parent);
  }
    
  protected void doFillIntoGrid(Composite parent, int numColumns){
    label = new Label(parent, SWT.NONE);
    label.setText(caption+":");
		
    cmb = new Combo(parent, SWT.BORDER);
    cmb.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

    RMWTemplateOptions wOptions = null, pOptions = null;
      
    // If either options object fails to build, the filter loop below is skipped and every option
    // is kept.
    try{
      wOptions = new RMWTemplateOptions(RMWTemplateOptions.WORKSPACE_OPTIONS);
      pOptions = new RMWTemplateOptions(RMWTemplateOptions.PROJECT_OPTIONS);
    } catch(LegacyException e){
      
    } 

    // Each option element is looked up in the workspace options first and then in the project
    // options, as a CASE under src with a matching NAME. It is removed only when both lookups say
    // it is absent. A LegacyException keeps the option.
    for(int i=0; children!=null && wOptions!=null && pOptions!=null && i<children.getLength(); i++ ){
      if(children.item(i).getNodeType() == Node.ELEMENT_NODE){
	String fValue = this.getAttr(children.item(i), "value");

	try{
	  if(!wOptions.checkAttribute(src + "/CASE[@NAME='" + fValue + "']")){
	    try{
	      if(!pOptions.checkAttribute(src + "/CASE[@NAME='" + fValue + "']")){
		children.item(i).getParentNode().removeChild(children.item(i));  
		// The NodeList is live, so removing the item shifts the later ones down; i-- makes the
		// same index be read again.
		i--;
	      }
	    } catch (LegacyException e) {
	      
	    }
	  }
	} catch(LegacyException e){
	  
	}
      }
    }

    for(int i=0; children!=null && i<children.getLength(); i++ ){
      if(children.item(i).getNodeType() == Node.ELEMENT_NODE){
	String fCaption = this.getAttr(children.item(i), "caption");
	this.getAttr(children.item(i), "value");
	String fVisible = this.getAttr(children.item(i), "visible");

	// Hidden options are skipped in the combo but still remain in children, so load and store can
	// still map them.
	if((fVisible != null && fVisible.compareTo("false") == 0)){
	  
	}else{
	  cmb.add(fCaption);
	}
      }
    }
  }

  protected void doLoad() {
    String item = this.getPreferenceStore().getString(this.getPreferenceName());

    // Shows the caption of the option whose value equals the stored string, e.g. a stored "2" with
    // <x value="2" caption="Two"/> displays "Two"; no match displays "".
    cmb.setText(this.getAttrByAttr(children, "value", item, "caption"));
  }

  protected void doLoadDefault() {
    String item = this.getPreferenceStore().getDefaultString(this.getPreferenceName());
		
    cmb.setText(this.getAttrByAttr(children, "value", item, "caption"));
		
    setPresentsDefaultValue(false);
  }
    
  protected void doStore() {
    // The combo is editable, so text that matches no caption maps to "" and that empty string is
    // stored.
    String s = this.getAttrByAttr(children, "caption", cmb.getText(), "value");

    if (s != null) {
      this.getPreferenceStore().setValue(getPreferenceName(), s);
    }
  }
  
  public int getNumberOfControls() {
    return 2;
  }
    
  public String getPreferenceName(){
    return name;
  }

  private String getAttr(Node n, String attr)
  {
    Node item = n.getAttributes().getNamedItem(attr);

    if(item != null)
      return item.getNodeValue();
    else return "";
  }

  /**
   * Scans every element node in nodes and returns attr2 of the last one whose attr1 equals val1,
   * or "" when none matches.
   */
  private String getAttrByAttr(NodeList nodes, String attr1, String val1, String attr2){
    String val2 = ""; 

    for(int i=0; nodes!=null && i<nodes.getLength(); i++ ){
      if(nodes.item(i).getNodeType() == Node.ELEMENT_NODE){
	String val = this.getAttr(nodes.item(i), attr1);
	if(val.compareTo(val1) == 0){
	  val2 = this.getAttr(nodes.item(i), attr2);
	}
      }
    }

    return val2;
  }

  protected void adjustForNumColumns(int numColumns) {
    GridData gd = (GridData)cmb.getLayoutData();
	    
    // The label takes one column and the combo the rest, e.g. numColumns 3 gives the combo a span
    // of 2.
    gd.horizontalSpan = numColumns - 1;

    // We only grab excess space if we have to
    // If another field editor has more columns then
    // we assume it is setting the width.
    gd.grabExcessHorizontalSpace = (gd.horizontalSpan == 1);
	    
    cmb.redraw();
    label.redraw();
  }
}
