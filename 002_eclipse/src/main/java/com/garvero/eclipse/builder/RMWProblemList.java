/*
 * Builds two parallel lists in run: source paths that have error reports, and the absolute paths
 * of the matching ".errors" files. It implements Runnable so callers can execute it on the display
 * thread with syncExec and read the lists afterwards. A null object map makes it scan every
 * LEGACY-flagged entity in the repository; otherwise only the listed "name|type" objects are
 * looked up.
 */
package com.garvero.eclipse.builder;

import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RntEngine;
import com.garvero.cedarbridge.repository.erd.ERDEntity;
import com.garvero.cedarbridge.repository.erd.ERDModel;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.nature.RMWNature;

import java.io.File;
import java.util.Map;
import java.util.Vector;

public class RMWProblemList implements Runnable {
	private Vector filelist;
	private Vector errorlist;
	private Map mAffectedObjects;
	private String sSrcCatalog;
	private RMWNature nature;
	
	public RMWProblemList(RMWNature nat, String wspath, Map AffectedObjects) {
		
		nature = nat;
		sSrcCatalog = wspath;
		filelist = new Vector();
		errorlist = new Vector();
		mAffectedObjects = AffectedObjects;
	}

	public Vector getFileList() {
		return filelist;
	}

	public Vector getErrorList() {

		return errorlist;
	}

	/**
	 * The repository is set on the shared RntEngine for the whole lookup and reset in finally,
	 * even when a lookup fails.
	 */
	public void run() {
  	RntEngine r = RntEngine.getRntEngine();
  	Repository rep = null;
  	
  	try {
  		rep = nature.getRepository();
  		r.setRepository(rep);
    			
  		if(mAffectedObjects == null) {
  			ERDModel erd = rep.getERDModel();
  			for (int i = 0; i < erd.getEntities().values().toArray().length; i++) {
  				ERDEntity ee = (ERDEntity)erd.getEntities().values().toArray()[i];
  				// An entity counts as legacy when its flags share a bit with the LEGACY flag.
  				if((ee.getFlags() & erd.getEntityFlag("LEGACY")) != 0) {
  					// Objects of a legacy entity
  					Query q = rep.PrepareCollection(ee.getName(), "");
  					// Collect the original sources of objects that have an error file
  					while(!q.EOF()) {
	  					String s = q.getObject().getStringAttr("Source");
	  					s = sSrcCatalog + s;
	  					
	  				  // For catalog "work\app\" and Source "forms\main.frm", this checks for
	  				  // "work\app\forms\main.frm.errors".
	  				  File f = new File(s + ".errors");
	  				  if(f.exists()) {
		  					// Report the errors against the original source
		  					try {
		  						s = q.getObject().getStringAttr("OriginalSource");
		  					} catch (Exception e) { 
		  						s = "";
		  					}
	  				  	
	  				  	// Entries are added only with a non-empty OriginalSource, and always to
	  				  	// both lists together, so the lists stay in step.
	  				  	if(!s.equals("")) {
	  				  		filelist.add(s);
	  				  		errorlist.add(f.getAbsolutePath());
	  				  	}
	  				  }
  			
	  					q.MoveNext();
  					}
  					q.Close();

  				}
  			}
  		} else {

  			for (int i = 0; i < mAffectedObjects.values().toArray().length; i++) {
  				String name = "";
  				String type = ""; 

  				String ss = mAffectedObjects.values().toArray()[i].toString();
  				int pos = ss.indexOf("|");
  				name = ss.substring(0, pos);
  				type = ss.substring(pos + 1, ss.length());
  				
  				// Any exception here, such as a value lacking '|', reaches the outer catch, which
  				// logs it and skips the remaining entries.
  				IRntObject o = rep.FindObject(type, name);
  				String s = o.getStringAttr("Source");
  					s = sSrcCatalog + s;

  				  File f = new File(s + ".errors");
  				  if(f.exists()) {
	  					// Report the errors against the original source
	  					try {
	  						s = o.getStringAttr("OriginalSource");
	  					} catch (Exception e) { 
	  						s = "";
	  					}

	  				  	if(!s.equals("")) {
	  				  		filelist.add(s);
	  				  		errorlist.add(f.getAbsolutePath());
	  				  	}
  				  }
  				
  			}				
  		}
  		
  	} catch(Exception e) {
  		// Errors leave the lists as collected so far
  		RMWEclipsePlugin.log(e);
  	} finally {
  		try {
			r.resetRepository();
  		} catch(Exception e) { }
  	}

	}
}
