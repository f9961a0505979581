/*
 * Runs as a workspace job that re-verifies every file of a project and refreshes its problem
 * markers. It writes all project files as "Update <path>" lines to objlist.txt and copies Eclipse
 * options into the RMW database. BackendRunner then runs the RIO script over that list, followed
 * by the VerifyX script with journal.xml as its journal path. RMWProblemCollector reads that
 * journal, clears old markers and creates new ones from the error files. DoNotification then
 * announces the affected resources on the display thread. Cancellation is checked between these
 * steps.
 */
package com.garvero.eclipse.builder;

import com.garvero.cedarbridge.activex.backend.BackendRunner;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.model.RMWElement;
import com.garvero.eclipse.model.RMWElementDelta;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;

public class VerifyAll extends WorkspaceJob {
  
  IProject project;

  public VerifyAll(IProject m_project) {
    super(RMWEclipsePlugin.getResourceString("VerifyAll_VerifyAll_super"));
    project = m_project;    
  }

  
  public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		// Allots 200 units of work, matching the 50 and 150 given to the two script runs.
		monitor.beginTask("", 200);

		IResource root = project;

		// Collects all files of the project
		class Visitor implements IResourceVisitor {
			public Vector changed;
			public Visitor() {
				changed = new Vector();
			}

			/**
			 * Returns true for every resource so that the visit descends into all folders.
			 */
			public boolean visit(IResource res) {
				if(res.getType() == IResource.FILE) {
					changed.add(res);
				}
				return true;
			}
		}
		Visitor vi = new Visitor();
		// The visit runs before the property check; a missing property, or one without '.', then
		// returns OK_STATUS with nothing written.
		root.accept(vi);

		String RMWWorkspacePath = "";
		try {
			RMWWorkspacePath = project.getPersistentProperty(new QualifiedName("com.garvero.eclipse", "RMWWorkspacePath"));
		} catch (CoreException e) { }
		if ((RMWWorkspacePath == null) || (RMWWorkspacePath.lastIndexOf('.') < 0)) return Status.OK_STATUS;
		String sSrcCatalog = RMWWorkspacePath.substring(0, RMWWorkspacePath.lastIndexOf('.'));
  	
    if(vi.changed.size() > 0) {
    	Map m = new HashMap();

		    for(int i = 0; i<vi.changed.size(); i++) {
		    	// Check if we need to cancel 
		    	if(monitor.isCanceled()) 
		    	  return Status.CANCEL_STATUS;
		
		    	IResource r = (IResource) vi.changed.elementAt(i);

			    File f = new File(r.getLocation().toString());
			    try {
			    	// Keying the map by File drops duplicate paths; the order of the lines written
			    	// below follows HashMap iteration and is not defined.
			    	m.put(f, f);
			    } catch (Exception e) { }

		    }

  		FileOutputStream fos;
  		
  		try {
  			fos = new FileOutputStream(sSrcCatalog + File.separator + "objlist.txt");
  		} catch (Exception e) { return new Status(IStatus.ERROR, "com.garvero.eclipse", 0, e.toString(), e); }
	  	
	  	for(int i=0; i<m.values().size(); i++) {
	  		String output;
	  		
	  		output = "Update " + m.values().toArray()[i].toString() + "\n";
	  		
	  		try {
	  			// Write failures are ignored, so a line can be missing from the list while the run
	  			// goes on.
	  			fos.write(output.getBytes());
	  		} catch (Exception e) { }
	  	}
	  	
	  	try {
	  		fos.close();
	  	} catch (Exception e) { }

				// Gather Eclipse Options and transfer them to RMW DB
				if(monitor.isCanceled()) return Status.CANCEL_STATUS;
		
				RMWOptionsLoader optionloader = new RMWOptionsLoader();
		
				optionloader.LoadEclipsToRMWOptions(project);
		
			// Verify objects
			if(monitor.isCanceled()) return Status.CANCEL_STATUS;
	  	BackendRunner backendrunner = new BackendRunner();
	  	backendrunner.RunRIOScript(monitor, 50, RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog + File.separator + "error.log", sSrcCatalog, sSrcCatalog + File.separator + "objlist.txt");
	
	  	backendrunner.RunVerifyXScript(monitor, 150, RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog + File.separator + "error.log", sSrcCatalog + File.separator + "journal.xml", sSrcCatalog, "*", "*", "");
	
			if(monitor.isCanceled()) return Status.CANCEL_STATUS;

			Map AffectedObjects = null;
	
			RMWProblemCollector problemcollector = new RMWProblemCollector();
	
			AffectedObjects = problemcollector.ProcessJournal(sSrcCatalog + File.separator + "journal.xml");

			// CleanUpMarkers has to run before CollectWorkspaceProblems, or it would delete the
			// markers just created. With a null AffectedObjects it clears markers across the whole
			// project directory and returns null, so no notification follows.
			Map ResMap = problemcollector.CleanUpMarkers(RMWEclipsePlugin.getWorkspace().getRoot(), project, sSrcCatalog, AffectedObjects, project.getLocation().toFile());
			

			// Assign all errors to appropriate source files
			problemcollector.CollectWorkspaceProblems(project, AffectedObjects);

			// Notify about the affected resources
			if(ResMap != null && ResMap.values().toArray().length > 0) {
				RMWElementDelta elementdelta = new RMWElementDelta();

				for(int i = 0; i < ResMap.values().toArray().length; i++) {
					IResource r = null;
					r = (IResource)ResMap.values().toArray()[i];

					RMWElement Element = new RMWElement(r);
					elementdelta.addElement(Element);
				}

				// The delta holds one element per entry in ResMap and is delivered with syncExec
				// on the display thread.
				DoNotification donotification = new DoNotification(elementdelta);
		    Display.getDefault().syncExec(donotification);
			}
    }
    return Status.OK_STATUS;
  }
}
