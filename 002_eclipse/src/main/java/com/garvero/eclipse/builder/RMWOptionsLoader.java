/*
 * Synchronizes verification options between Eclipse project preferences and the backend RMWOptions
 * objects. The option IDs come from the options document of PreferenceConstants: every element
 * below the VerificationProject page whose id starts with PROJECT:VERIFICATION_, compared in upper
 * case. For each ID, its src, from and srcattr attributes give the option path, the scope
 * (workspace, project or user) and the attribute name. Each read, write and save is wrapped in a
 * Runnable and run through Display.syncExec, so the backend options are used on the UI thread and
 * each call blocks until it finishes.
 */
package com.garvero.eclipse.builder;

import com.garvero.cedarbridge.options.RMWOptions;
import com.garvero.eclipse.PreferenceConstants;
import com.garvero.eclipse.model.RMWModel;

import java.util.Vector;

import org.apache.xpath.XPathAPI;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class RMWOptionsLoader {
	/**
	 * Fills output with the matching IDs when run; the caller reads output after syncExec returns.
	 */
	private class GetVerificationID implements Runnable{
		public Vector output;
		private Document map;
		public GetVerificationID(Document _map){
			map=_map;
			output=new Vector();
		}
		/**
		 * Walks all descendants depth first. Non-element nodes have no attribute map and elements
		 * without an id make the lookup throw, so both count as "" and are skipped, while their
		 * children are still visited.
		 */
		private void CollectIDs(Node X){
			Node N=X.getFirstChild();
			
			while(N!=null){
				String s="";
				
				try{
					s=N.getAttributes().getNamedItem("id").getNodeValue();
				}catch(Exception e){
					s="";
				}
				if ((!s.equals(""))&&(s.toUpperCase().startsWith("PROJECT:VERIFICATION_"))) output.add(s);
				CollectIDs(N);
				N=N.getNextSibling();
			}
		}
		public void run() {
				
				Node BaseNode=null;
				try {
					// Takes the first VerificationProject page anywhere in the document; if there
					// is none, output stays empty and callers do nothing.
					BaseNode=XPathAPI.selectSingleNode(map.getDocumentElement(),"//page[@name='VerificationProject']");
				} catch (Exception e) {
					BaseNode=null;
				}				
				if (BaseNode!=null)	CollectIDs(BaseNode);
		}
		
	}
	/**
	 * The scope string picks the workspace, project or user options; optiontype "set" writes the
	 * attribute and any other value reads it into result. An unknown scope or a thrown exception
	 * leaves result null.
	 */
	private class OptionAttribute implements Runnable{
		private String _operationtype;
		private String _optiontype;
		private String _optionpath;
		private String _attrname;
		private String _attrvalue;
		public String result;
		private Object _project;
		public OptionAttribute(Object project,String operationtype,String optiontype,String optionpath,String attrname,String attrvalue){
			_project=project;
			_operationtype=operationtype;
			_optiontype=optiontype;
			_optionpath=optionpath;
			_attrname=attrname;
			_attrvalue=attrvalue;
		}
		public void run(){
			RMWOptions options = null;
			if (_operationtype.equalsIgnoreCase("workspace")){
				options = RMWModel.getRMWModel().getRMWNature(_project).getWSOptions();
			}else if (_operationtype.equalsIgnoreCase("project")){
				options = RMWModel.getRMWModel().getRMWNature(_project).getPrjOptions();
			}else if (_operationtype.equalsIgnoreCase("user")){
				options = RMWModel.getRMWModel().getRMWNature(_project).getUserOptions();
			}
			if (options!=null){
				try{
					if (_optiontype.equalsIgnoreCase("set")){
						options.setAttribute(_optionpath, _attrname, _attrvalue);
					}else{
						result=options.getAttribute(_optionpath, _attrname);
					}
				}catch(Exception e){
					
				}
			}			
		}
	}
	/**
	 * Saves each flagged scope; a failure in one scope is swallowed so the remaining scopes are
	 * still saved.
	 */
	private class OptionSave implements Runnable{
		private boolean _bworkspace;
		private boolean _bproject;
		private boolean _buser;
		private Object _project;
		public OptionSave(Object project,boolean bWorkspace,boolean bProject,boolean bUser){
			_bworkspace=bWorkspace;
			_bproject=bProject;
			_buser=bUser;
			_project=project;
		}
		public void run() {
			RMWOptions options = null;
			if (_bworkspace){
				options = RMWModel.getRMWModel().getRMWNature(_project).getWSOptions();
				try {
					options.save();
				} catch (Exception e) {
				}
			}
			if (_bproject){
				options = RMWModel.getRMWModel().getRMWNature(_project).getPrjOptions();
				try {
					options.save();
				} catch (Exception e) {
				}
			}
			if (_buser){
				options = RMWModel.getRMWModel().getRMWNature(_project).getUserOptions();
				try {
					options.save();
				} catch (Exception e) {
				}
			}
		}
	}
	/**
	 * Copies each backend value into the project's properties under its ID, and marks the
	 * project's VerificationProject property "true".
	 */
	public void LoadRMWToEclipsOptions(Object project){
		String ID;
		Document map=PreferenceConstants.loadOptionsFile();
		GetVerificationID IDS=new GetVerificationID(map); 
		Display.getDefault().syncExec(IDS);	
		for(int i=0;i<IDS.output.size();i++){
			ID=IDS.output.elementAt(i).toString();
			LoadRMWToEclipsOptionsID(project,ID);
		}
	}
	/**
	 * Writes only the values that differ and then saves each changed scope once, e.g. two changed
	 * project-scope IDs lead to a single save of the project options.
	 */
	public void LoadEclipsToRMWOptions(Object project){
		String from="";
		Document map=PreferenceConstants.loadOptionsFile();
		GetVerificationID IDS=new GetVerificationID(map); 
		Display.getDefault().syncExec(IDS);
		boolean bWorkspace=false;
		boolean bProject=false;
		boolean bUser=false;
		for(int i=0;i<IDS.output.size();i++){
			String ID=IDS.output.elementAt(i).toString();
			from=LoadEclipsToRMWOptionsID(project,ID);
			if (from.equalsIgnoreCase("workspace")){
				bWorkspace=true;
			}else if (from.equalsIgnoreCase("project")){
				bProject=true;
			}else if (from.equalsIgnoreCase("user")){
				bUser=true;
			}
		}
		if ((bWorkspace)||(bProject)||(bUser)){
			OptionSave optionsave=new OptionSave(project,bWorkspace,bProject,bUser);
			Display.getDefault().syncExec(optionsave);
		}
	}
	private void LoadRMWToEclipsOptionsID(Object project,String ID){
		String optpath,from,srcattr,s="";
		optpath=PreferenceConstants.getAttributeById(ID, "src");
		from=PreferenceConstants.getAttributeById(ID, "from");
		srcattr=PreferenceConstants.getAttributeById(ID, "srcattr");
		OptionAttribute optionattribut=new OptionAttribute(project,from,"get",optpath,srcattr,"");
		Display.getDefault().syncExec(optionattribut);
		// result is null when the read failed or the scope was unknown, and that null is stored as
		// it is.
		s=optionattribut.result;
		PreferenceConstants.setProperty(project, ID, s);
		PreferenceConstants.setProperty(project, "VerificationProject", "true");
	}
	/**
	 * Returns the scope only when a write was made. It returns "" when the backend value could not
	 * be read or already equals the Eclipse value, e.g. preference "true" and backend "false"
	 * writes "true" and returns the scope.
	 */
	private String LoadEclipsToRMWOptionsID(Object project,String ID){
		String s="";
		String from="";
		String optpath,srcattr;
		s=PreferenceConstants.getProperty(ID,project);
		optpath=PreferenceConstants.getAttributeById(ID, "src");
		from=PreferenceConstants.getAttributeById(ID, "from");
		srcattr=PreferenceConstants.getAttributeById(ID, "srcattr");
		OptionAttribute optionattributget=new OptionAttribute(project,from,"get",optpath,srcattr,"");
		Display.getDefault().syncExec(optionattributget);
		if ((optionattributget.result!=null)&&(!(s.equals(optionattributget.result)))){
			OptionAttribute optionattributset=new OptionAttribute(project,from,"set",optpath,srcattr,s);
			Display.getDefault().syncExec(optionattributset);
			return from;			
		}
		return "";
	}

}
