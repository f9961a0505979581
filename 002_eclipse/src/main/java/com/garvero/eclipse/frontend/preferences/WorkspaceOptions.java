/*
 * Builds a workspace preference page from an XML options document. The constructor selects the map
 * elements for the named page whose to attribute is workspace, then binds the page to the plugin's
 * preference store. initializeDefaults writes each element's default into that store: as a boolean
 * for checkboxes and as a string otherwise. createFieldEditors, which the JFace field editor page
 * calls when building its contents, walks the same element list and adds an editor for each
 * visible element according to its as attribute. All attributes are read through getAttr, which
 * turns missing ones into empty strings.
 */
package com.garvero.eclipse.frontend.preferences;

import com.garvero.eclipse.PreferenceConstants;
import com.garvero.eclipse.RMWEclipsePlugin;

import org.apache.xpath.XPathAPI;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WorkspaceOptions extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {
	private NodeList map ;
	private String pageName ;		
	private IPreferenceStore store ;
		
	
	/**
	 * pageName is assigned before getPageMap runs because the XPath expression is built from it;
	 * defaults are registered here so the store has them before any editor loads.
	 */
	public WorkspaceOptions (String page) {
		super(FieldEditorPreferencePage.GRID);
		this.pageName = page ;
		
		if (map == null)
			this.map = this.getPageMap(PreferenceConstants.loadOptionsFile());
		
				
		store = RMWEclipsePlugin.getDefault().getPreferenceStore();
		setPreferenceStore(store);
		initializeDefaults();	
	}
	
	public void addFieldEditor(FieldEditor editor) {
		this.addField(editor);
	}
	
	/**
	 * Initializes default values for the defined fields
	 */
	public void initializeDefaults() {
		String fieldId ;
		String fieldAs ;
		String fieldDefault ;
		
		if (map == null)
			this.map = this.getPageMap(PreferenceConstants.loadOptionsFile());
		
		if (store == null)
			store = RMWEclipsePlugin.getDefault().getPreferenceStore();
		
		
		// The map != null test covers the case where getPageMap returned null, leaving no defaults
		// registered.
		for (int i=0; map != null && i < map.getLength(); i++) {		
			
			fieldId = getAttr(map.item(i),"id") ;			
			fieldAs = getAttr(map.item(i),"as");
			fieldDefault = getAttr(map.item(i),"default");
						
			// Only the exact string true gives a true checkbox default; default="TRUE" or a
			// missing attribute stores false.
			if (fieldAs.compareTo("checkbox") == 0) {
				if (fieldDefault.compareTo("true")==0) 
					store.setDefault(fieldId,true);
				else
					store.setDefault(fieldId,false);				
			}
			else				
				store.setDefault(fieldId,fieldDefault);											
		}
	}
		
	public NodeList getPageMap(Document map) {
		NodeList results = null ;
		
		//Fetch all the nodes occurring under /root/page[@name=pageName]/map[@to="workspace"]
		try {
			// For pageName general the expression is
			// /root/page[@name='general']/map[@to='workspace'], matching only direct map children
			// of that page.
			results = XPathAPI.selectNodeList(map.getDocumentElement(),
					new StringBuffer("/root/page[@name='")
				.append(pageName).append("']/map[@to='workspace']").toString());
		}
		catch (Exception e) {
			// Any failure yields null, so the page shows no fields instead of the constructor
			// throwing.
			results = null;
		}
		
		return results ;
	}
	
	@Override
	public void createFieldEditors() {
		String fieldId ;
		String fieldAs;
		String fieldCaption;
		String fieldVisible ;
		String fieldLabels ;
		String fieldDep;
		String fieldSrc ;
		
		for (int i=0; map != null && i < map.getLength();i++) {			
			fieldId = getAttr(map.item(i),"id") ;			
			fieldAs = getAttr(map.item(i),"as");
			fieldCaption = getAttr(map.item(i),"caption");			
			fieldVisible = getAttr(map.item(i),"visible");				
			fieldLabels = getAttr(map.item(i),"labels");
			fieldDep = getAttr(map.item(i),"dependency");
			fieldSrc = getAttr(map.item(i),"src");			
										
			// A visible value of false skips the element, and an as value outside the handled
			// types also adds nothing.
			if (fieldVisible.compareTo("false")==0) {
				//Hidden field
			}
			else if (fieldAs.compareTo("text") == 0)			
				this.addField(new StringFieldEditor(fieldId,fieldCaption + ":",getFieldEditorParent()));			
			else if (fieldAs.compareTo("checkbox") == 0) {				
				FieldEditor fe = new BooleanFieldEditor(fieldId,fieldCaption,getFieldEditorParent());
				this.addField(fe);												
				
				if (fieldDep.length() > 0)
					fe.setPropertyChangeListener(new IPropertyChangeListener() {
						public void propertyChange (PropertyChangeEvent event){}
					});				
			}			
			else if (fieldAs.compareTo("complexlist") == 0) {												
				// Composite editors receive the whole map element and this page so they can read
				// nested definitions, while combo gets only the child nodes and src.
				this.addField(new ComplexListFieldEditor(fieldId,fieldCaption,map.item(i),getFieldEditorParent(),this));										
			}
			else if (fieldAs.compareTo("tabfolder") == 0) {								
				this.addField(new TabFieldEditor(map.item(i),getFieldEditorParent(),this));				
			}
			else if (fieldAs.compareTo("strings") == 0) {				
				this.addField(new StringsFieldEditor(fieldId,fieldCaption,fieldLabels,getFieldEditorParent()));								
			}
			else if (fieldAs.compareTo("combo") == 0){
				this.addField(new ComboFieldEditor(fieldId,fieldCaption,map.item(i).getChildNodes(),fieldSrc,getFieldEditorParent()));
			}
		}		
	}	
	
	/**
	 * Returning an empty string for a missing attribute lets callers use compareTo without null
	 * checks.
	 */
	private String getAttr(Node n, String attr) {
		Node item = n.getAttributes().getNamedItem(attr);
		
		if (item != null)
			return item.getNodeValue();
		else
			return "";
	}
	
	@Override
	public void init(IWorkbench workbench) {
	}
}
