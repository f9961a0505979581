/*
 * Fetches the OriginalSource string attribute of one repository object, identified by type and
 * name, from the nature's repository. It is a Runnable, so callers read getSource() after run()
 * returns; the value stays empty if the lookup throws.
 */
package com.garvero.eclipse.builder;

import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RntEngine;
import com.garvero.eclipse.nature.RMWNature;

public class RMWObjectSource implements Runnable {
	private String sSrcCatalog;
	private String Type;
	private String Name;
	private String Source;
	private RMWNature nature;
	public RMWObjectSource(RMWNature nat,String wspath,String type,String name){
		nature=nat;
		sSrcCatalog=wspath;
		Type=type;
		Name=name;
		Source="";
	}
	public String getSource(){
		return Source;
	}
	/**
	 * The repository is set on the shared RntEngine only for the lookup, and the finally block
	 * resets it even when FindObject fails.
	 */
	public void run(){
		RntEngine r = RntEngine.getRntEngine();
		Repository rep = null;
		try {
			rep = nature.getRepository();
			r.setRepository(rep);	
			try {
				Source =rep.FindObject(Type, Name).getStringAttr("OriginalSource");
			} finally {
				r.resetRepository();
			}
		} catch (Exception e) {
		}
	}
	
}
