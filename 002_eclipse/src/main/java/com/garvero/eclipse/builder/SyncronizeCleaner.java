/*
 * Runs as a workspace job that unregisters legacy objects whose original source is no longer part
 * of the project. A local Runnable runs on the display thread through syncExec and queries each
 * LEGACY-flagged entity in the project's folder. It records "EntityName ObjectName" for objects
 * whose OriginalSource is empty, yields no project-relative path, or names no existing project
 * resource. The job then writes that list, one line per object, to objlist.txt in the catalog
 * derived from the RMWWorkspacePath property. BackendRunner runs the unregister script on the
 * list, with error.log as its log file.
 */
package com.garvero.eclipse.builder;

import java.io.File;

import com.garvero.cedarbridge.activex.backend.BackendRunner;
import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RntEngine;
import com.garvero.cedarbridge.repository.erd.ERDEntity;
import com.garvero.cedarbridge.repository.erd.ERDModel;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.model.RMWModel;
import com.garvero.eclipse.nature.RMWNature;

import java.io.FileOutputStream;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;

public class SyncronizeCleaner extends WorkspaceJob {
  private IProject project;

  public SyncronizeCleaner(IProject m_project) {
    super(RMWEclipsePlugin.getResourceString("SyncronizeCleaner_SyncronizeCleaner_super"));
    project = m_project;
  }

  /**
   * Returns an ERROR status when the scan or the list file fails. It returns OK_STATUS when the
   * property is missing, has no '.', or nothing needs unregistering; in those cases no file is
   * written and no script runs.
   */
  public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
  	
  	// Collects legacy objects whose original source is no longer in the project
  	class GetUnregisterList implements Runnable {
  		public Vector list;
  		public Exception error;
  		
  		private IProject m_project;
  		
  		public GetUnregisterList(IProject m_project) {
  			list = new Vector();
  			
  			SyncronizeCleaner.this.project = m_project;
  		}
  		
  		public void run() {
      	// Sets the repository on the shared RntEngine for the scan and resets it in finally.
      	RntEngine r = RntEngine.getRntEngine();
      	Repository rep = null;
      	
      	try {
      		RMWNature nature = RMWModel.getRMWModel().getRMWNature(project);
      		rep = nature.getRepository();
      		r.setRepository(rep);
  			
      		ERDModel erd = rep.getERDModel();
      		// FolderID is the ID of the Folder object named after the RMW project, and it limits
      		// each collection query to that folder.
      		String FolderID = rep.FindObject(rep.getERDModel().getEntity("Folder"), nature.getrmwProjectName()).getObjectID();
      		
      		for (int i = 0; i < erd.getEntities().values().toArray().length; i++) {
      			ERDEntity ee = (ERDEntity)erd.getEntities().values().toArray()[i];
      			if((ee.getFlags() & erd.getEntityFlag("LEGACY")) != 0) {
      				// Objects of a legacy entity in the project folder
      				Query q = rep.PrepareCollection(ee.getName(), FolderID);
      				// Collect all original sources
      				try {
      				while(!q.EOF()) {
      					String OriginalSource = q.getObject().getStringAttr("OriginalSource");
      					String ipath = RMWUtil.getRelativePath(nature.getProject(), OriginalSource);
      					// The test short-circuits: an object with an empty OriginalSource is
      					// listed without any path lookup. Otherwise the object is listed when no
      					// project-relative path results or when the project has no such resource.
      					if((OriginalSource.equals("") || ipath.equals("")) || !project.exists(new Path(ipath)))
      						list.add(q.getObject().getEntity().getName() + " " + q.getObject().getStringAttr("Name"));
	  					
      					q.MoveNext();
      				}
      				} finally {
      					// Closing in finally releases the query even when an attribute read
      					// throws; that exception still reaches the outer catch.
      					q.Close();
      				}
      			}
      		}	
      			
      	} catch(Exception e) {
      		// The failure is stored rather than thrown, so runInWorkspace can turn it into an
      		// ERROR status after syncExec returns.
      		error = e;
      	} finally {
      		try {
      			r.resetRepository();
      		} catch(Exception e) { }
      	}
    	}
  	}
  	
  	GetUnregisterList ObjectList = new GetUnregisterList(project);
  	Display.getDefault().syncExec(ObjectList);
  	if (ObjectList.error != null)
  		return new Status(IStatus.ERROR, "com.garvero.eclipse", IStatus.OK, ObjectList.error.toString(), ObjectList.error);
  	
  	String RMWWorkspacePath = "";
  	
  	try {
  		RMWWorkspacePath = project.getPersistentProperty(new QualifiedName("com.garvero.eclipse", "RMWWorkspacePath"));
  	} catch (CoreException e) { }
  	if ((RMWWorkspacePath == null) || (RMWWorkspacePath.lastIndexOf('.') < 0)) return Status.OK_STATUS;
  	// Unlike in CollectWorkspaceProblems, this catalog has no trailing separator, so each path
  	// below adds File.separator.
  	String sSrcCatalog = RMWWorkspacePath.substring(0, RMWWorkspacePath.lastIndexOf('.'));
  	
  	if(ObjectList.list.toArray().length > 0) {
  		FileOutputStream fos;
  		
  		try {
  			fos = new FileOutputStream(sSrcCatalog + File.separator + "objlist.txt");
  		} catch (Exception e) {
  			return new Status(IStatus.ERROR, "com.garvero.eclipse", IStatus.OK, e.toString(), e);
  		}
  	
	  	for(int i=0; i<ObjectList.list.toArray().length; i++) {
	  		String output;
	  		
	  		output = ObjectList.list.toArray()[i].toString() + "\n";
	  		
	  		try {
	  			fos.write(output.getBytes());
	  		} catch (Exception e) {
	  			try {
	  				fos.close();
	  			} catch (Exception e2) { }
	  			// A write failure closes the stream and returns an ERROR status, leaving a partly
	  			// written list and skipping the script.
	  			return new Status(IStatus.ERROR, "com.garvero.eclipse", IStatus.OK, e.toString(), e);
	  		}
	  	}
	  	
	  	try {
	  		fos.close();
	  	} catch (Exception e) { }

	  	BackendRunner backendrunner = new BackendRunner();
	  	// Runs only after the list file is closed, so the script sees every line written above.
	  	backendrunner.RunUnregisterScript(monitor, 50, RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog + File.separator + "error.log", sSrcCatalog, "*", sSrcCatalog + File.separator + "objlist.txt");
  	}
    
  	return Status.OK_STATUS;
  }
}
