/*
 * Drives an external backend from Eclipse builds of an RMW project. Each run derives a source
 * catalog directory from the project's persistent RMWWorkspacePath property (the path up to its
 * last dot), writes the affected files into objlist.txt there, and hands that list to
 * BackendRunner scripts. Full and clean builds register every project file, while incremental and
 * auto builds use the resource delta, unregistering removed files before registering added and
 * changed ones. After registration a verify script writes journal.xml, which RMWProblemCollector
 * reads to refresh markers, and the resources it returns are sent as an RMWElementDelta through
 * DoNotification on the display thread.
 */
package com.garvero.eclipse.builder;

import com.garvero.cedarbridge.activex.backend.BackendRunner;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.model.RMWElement;
import com.garvero.eclipse.model.RMWElementDelta;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.widgets.Display;

/**
 * The builder keeps no fields of its own; every run re-reads the catalog path and rewrites
 * objlist.txt, so runs share only files on disk.
 */
public class RMWBuilder extends IncrementalProjectBuilder {
	
	protected void clean(IProgressMonitor monitor){
		IProject project=getProject();
		monitor.beginTask("", 200);
		//loading workspacepath
		String RMWWorkspacePath = "";
		try {
			RMWWorkspacePath = project.getPersistentProperty(new QualifiedName("com.garvero.eclipse","RMWWorkspacePath"));
		} catch (CoreException e) {
			RMWWorkspacePath = "";
		}
		// The catalog is the property value with its extension removed, e.g. "/data/app.rmw" gives
		// "/data/app", so a missing value or one without any dot ends the clean before anything is
		// written.
		if ((RMWWorkspacePath == null) || (RMWWorkspacePath.lastIndexOf('.') < 0)) return;
		String sSrcCatalog = RMWWorkspacePath.substring(0, RMWWorkspacePath.lastIndexOf('.'));
		FileOutputStream fos = null;
		try {
			// The list file is recreated on every run, so it holds only this run's objects.
			fos = new FileOutputStream(sSrcCatalog+File.separator + "objlist.txt");
		} catch (Exception e2) {
			fos = null;
			return;
		}
		// Filled by CollectResources; only its values are used, and each value is cast to
		// IResource below.
		Map map = new HashMap();
		RMWProblemCollector problemcollector = new RMWProblemCollector();
		problemcollector.CollectResources(RMWEclipsePlugin.getWorkspace().getRoot(), project.getLocation().toFile(), map);
		// The values array is rebuilt on every pass, and HashMap order is unspecified, so list
		// lines come out in no particular order.
		for(int i=0;i<map.values().toArray().length;i++){
			IResource r = (IResource)map.values().toArray()[i];
			String s = r.getLocation().toString();
			File f = new File(s);
			String name = f.getName();
			// The object type is looked up by extension, so paths with no dot are skipped; e.g.
			// ".../PROG.cbl" gives ext ".cbl" and a line "<type for .cbl> PROG.cbl".
			if (s.lastIndexOf('.') < 0) continue;
			String ext = s.substring(s.lastIndexOf('.'));
			String entity = RMWUtil.getObjectType(ext);
			String output = entity+" "+name+"\n";
			// A failed write drops only that line; the rest of the list is still written and
			// passed to the backend.
			try {
				fos.write(output.getBytes());
			} catch (Exception e1) {
			}				
		}
		
		// The stream must be closed before the script runs so the backend reads the complete list.
		try {
			fos.close();
		} catch (Exception e2) {
		}
		BackendRunner backendrunner = new BackendRunner();
		//invalidating all project objects by passing them as an object list
		backendrunner.RunInvalidateScript(monitor, 50, RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog+File.separator + "error.log", sSrcCatalog, "*", sSrcCatalog+File.separator + "objlist.txt");
		// Marker cleanup and problem collection get null where build passes the affected-object
		// map from the journal.
		problemcollector.CleanUpMarkers(RMWEclipsePlugin.getWorkspace().getRoot(), project, sSrcCatalog, null,project.getLocation().toFile());
		problemcollector.CollectWorkspaceProblems(project, null);
	}

	/**
	 * Handles all build kinds and always returns null, so no other projects are asked for delta
	 * tracking. The two branches below are separate if-blocks, but after the kind check a given
	 * kind enters at most one of them.
	 */
	protected IProject[] build(int kind, Map args, IProgressMonitor monitor)
			throws CoreException {
		IProject project=getProject();
		monitor.beginTask("", 200);
		// Eclipse gives no delta when it has no earlier build state, so such incremental or auto
		// builds are turned into full builds; this also keeps rootDelta non-null in the delta
		// branch.
		if (((kind==IncrementalProjectBuilder.INCREMENTAL_BUILD) || (kind==IncrementalProjectBuilder.AUTO_BUILD)) && (getDelta(project)==null)) kind=IncrementalProjectBuilder.FULL_BUILD;
		if ((kind==IncrementalProjectBuilder.FULL_BUILD) || (kind==IncrementalProjectBuilder.CLEAN_BUILD)){
			IResource root=project;
			// Collects every file in the project; returning true makes the visitor descend into
			// all folders.
			class Visitor implements IResourceVisitor {
				public Vector changed=new Vector();
				public boolean visit(IResource res) {
					if (res.getType()==IResource.FILE) changed.add(res);
					return true;
				}
			}
			Visitor vi=new Visitor();
		
			root.accept(vi);
			//loading workspacepath
			String RMWWorkspacePath = "";
			try {
				RMWWorkspacePath = project.getPersistentProperty(new QualifiedName("com.garvero.eclipse","RMWWorkspacePath"));
			} catch (CoreException e1) {
				RMWWorkspacePath = "";
			}
			// Without a usable catalog path the build stops before any list is written.
			if ((RMWWorkspacePath == null) || (RMWWorkspacePath.lastIndexOf('.') < 0)) return null;
			String sSrcCatalog = RMWWorkspacePath.substring(0, RMWWorkspacePath.lastIndexOf('.'));
			// A project with no files does nothing further.
			if (vi.changed.size()>0){
				// Keyed by File so the same location is listed once; File equality compares paths.
				Map m=new HashMap();
				for(int i=0;i<vi.changed.size();i++){
						// Cancellation is checked per file, before the list file is touched.
						if (monitor.isCanceled()) return null;
						IResource r=(IResource)vi.changed.elementAt(i);
						File f = new File(r.getLocation().toString());
						try {
							m.put(f,f);
						} catch (Exception e) {
						}					
				}
				
				//saving objectlist
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(sSrcCatalog+File.separator + "objlist.txt");
				} catch (Exception e) {
					fos = null;
					return null;
				}
				// Registration lines are "Update <full path>" from File.toString(), unlike the
				// "<type> <name>" lines used for invalidation and unregistering.
				for(int i=0;i<m.values().size();i++){
					String output = "Update "+m.values().toArray()[i].toString()+"\n";
					try {
						fos.write(output.getBytes());
					} catch (Exception e1) {
					}
				}
				try {
					fos.close();
				} catch (Exception e) {
				}
				if (monitor.isCanceled()) return null;
				
				//save options to RMW
				RMWOptionsLoader optionloader = new RMWOptionsLoader();
				optionloader.LoadEclipsToRMWOptions(project);
				
				if (monitor.isCanceled()) return null;
				BackendRunner backendrunner = new BackendRunner();
				//running rio with added objects by directly passing as an object list
				backendrunner.RunRIOScript(monitor, 50, RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog+File.separator + "error.log", sSrcCatalog, sSrcCatalog+File.separator + "objlist.txt");
				// The full build passes "*" as the second selector, where the delta branch passes
				// "!".
				backendrunner.RunVerifyXScript(monitor, 150, RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog+File.separator + "error.log",sSrcCatalog+File.separator + "journal.xml",sSrcCatalog, "*", "*", "");
				if (monitor.isCanceled()) return null;				
				Map AffectedObjects = null;
				RMWProblemCollector problemcollector = new RMWProblemCollector();
				// Must run after the verify script, which writes journal.xml.
				AffectedObjects = problemcollector.ProcessJournal(sSrcCatalog+File.separator + "journal.xml");
				Map ResMap = problemcollector.CleanUpMarkers(RMWEclipsePlugin.getWorkspace().getRoot(), project, sSrcCatalog, AffectedObjects,project.getLocation().toFile());
				problemcollector.CollectWorkspaceProblems(project, AffectedObjects);
				// Each resource from CleanUpMarkers is wrapped as an RMWElement; syncExec blocks
				// the build until the UI thread has run the notification.
				if ((ResMap!=null) && (ResMap.values().toArray().length>0)){
					RMWElementDelta elementdelta = new RMWElementDelta();
					for(int i=0;i<ResMap.values().toArray().length;i++){
						IResource r = (IResource)ResMap.values().toArray()[i];
						RMWElement Element = new RMWElement(r);
						elementdelta.addElement(Element);
					}
					DoNotification donotification = new DoNotification(elementdelta);
					Display.getDefault().syncExec(donotification);
				}				
			}
		}		
		if ((kind==IncrementalProjectBuilder.INCREMENTAL_BUILD) || (kind==IncrementalProjectBuilder.AUTO_BUILD)){
			IResourceDelta rootDelta=getDelta(project);
			// Sorts file deltas into added, removed and changed lists; other delta kinds and
			// non-file resources are ignored.
			class Visitor implements IResourceDeltaVisitor {
				public Vector changed=new Vector();
				public Vector added=new Vector();
				public Vector removed=new Vector();
				public boolean visit(IResourceDelta delta) {
					if (delta.getResource().getType()==IResource.FILE){
						switch (delta.getKind()) {
							case IResourceDelta.ADDED:	added.add(delta.getResource());
														break;
							case IResourceDelta.REMOVED: removed.add(delta.getResource());
														break;
							case IResourceDelta.CHANGED: changed.add(delta.getResource());
														break;
						}
					}	
					return true;
			  	}
			}
			Visitor vi=new Visitor();
		
			// rootDelta is non-null here because a null delta was turned into a full build above.
			rootDelta.accept(vi);
			//loading workspacepath
			String RMWWorkspacePath = "";
			try {
				RMWWorkspacePath = project.getPersistentProperty(new QualifiedName("com.garvero.eclipse","RMWWorkspacePath"));
			} catch (CoreException e1) {
				RMWWorkspacePath = "";
			}
			// Same catalog rule as in clean and the full build: the property value up to its last
			// dot.
			if ((RMWWorkspacePath == null) || (RMWWorkspacePath.lastIndexOf('.') < 0)) return null;
			String sSrcCatalog = RMWWorkspacePath.substring(0, RMWWorkspacePath.lastIndexOf('.'));
			//unregister removed objects
			if (vi.removed.size()>0){
				//saving objectlist
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(sSrcCatalog+File.separator + "objlist.txt");
				} catch (Exception e) {
					fos = null;
					return null;
				}
				for(int i=0;i<vi.removed.size();i++){
						IResource r = (IResource)vi.removed.elementAt(i);
						// Location still yields a path for a removed file, so name and extension
						// are taken from it as in clean.
						String s = r.getLocation().toString();
						File f = new File(s);
						String name = f.getName();
						if (s.lastIndexOf('.') < 0) continue;
						String ext = s.substring(s.lastIndexOf('.'));
						String entity = RMWUtil.getObjectType(ext);
						String output = entity+" "+name+"\n";
						try {
							fos.write(output.getBytes());
						} catch (Exception e1) {
						}					
				}
				try {
					fos.close();
				} catch (Exception e) {
				}
				BackendRunner backendrunner = new BackendRunner();
				//unregistering removed objects by directly passing them as an object list
				backendrunner.RunUnregisterScript(monitor, 50, RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog+File.separator + "error.log", sSrcCatalog, "*", sSrcCatalog+File.separator + "objlist.txt");
			}
			//preparing list of modified and added objects (map to exclude possibility of duplicates)
			Map m=new HashMap();
			if (vi.added.size()>0){
				for(int i=0;i<vi.added.size();i++){
						IResource r=(IResource)vi.added.elementAt(i);
						File f = new File(r.getLocation().toString());
						try {
							m.put(f,f);
						} catch (Exception e) {
						}						
				}
			}
			//Build concatenated list
			if (vi.changed.size()>0){
				for(int i=0;i<vi.changed.size();i++){
					IResource r=(IResource)vi.changed.elementAt(i);
					File f = new File(r.getLocation().toString());
					try {
						m.put(f,f);
					} catch (Exception e) {
					}					
				}
			}
			//if there are objects to register perform registration stage
			if ((vi.changed.size()>0)||(vi.added.size()>0)){
				//saving objectlist
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(sSrcCatalog+File.separator + "objlist.txt");
				} catch (Exception e) {
					fos = null;
					return null;
				}
				for(int i=0;i<m.values().size();i++){
					String output = "Update "+m.values().toArray()[i].toString()+"\n";
					try {
						fos.write(output.getBytes());
					} catch (Exception e1) {
					}
				}
				try {
					fos.close();
				} catch (Exception e) {
				}
				
				//save options to RMW
				RMWOptionsLoader optionloader = new RMWOptionsLoader();
				optionloader.LoadEclipsToRMWOptions(project);
				
				BackendRunner backendrunner = new BackendRunner();
				//running rio with added objects by directly passing as an object list
				backendrunner.RunRIOScript(monitor, 50, RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog+File.separator + "error.log", sSrcCatalog, sSrcCatalog+File.separator + "objlist.txt");
				//verify changed and added objects with log to errorlog and to journal
				backendrunner.RunVerifyXScript(monitor, 150, RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog+File.separator + "error.log",sSrcCatalog+File.separator + "journal.xml",sSrcCatalog, "*", "!", "");
				//working with problem collector
				Map AffectedObjects = null;
				RMWProblemCollector problemcollector = new RMWProblemCollector();
				// The journal is read only after verification has written it; the affected objects
				// guide marker cleanup and problem collection.
				AffectedObjects = problemcollector.ProcessJournal(sSrcCatalog+File.separator + "journal.xml");
				Map ResMap = problemcollector.CleanUpMarkers(RMWEclipsePlugin.getWorkspace().getRoot(), project, sSrcCatalog, AffectedObjects,project.getLocation().toFile());
				problemcollector.CollectWorkspaceProblems(project, AffectedObjects);
				// Notifies the model of every resource whose markers were touched, as in the full
				// build.
				if ((ResMap!=null) && (ResMap.values().toArray().length>0)){
					RMWElementDelta elementdelta = new RMWElementDelta();
					for(int i=0;i<ResMap.values().toArray().length;i++){
						IResource r = (IResource)ResMap.values().toArray()[i];
						RMWElement Element = new RMWElement(r);
						elementdelta.addElement(Element);
					}
					DoNotification donotification = new DoNotification(elementdelta);
					Display.getDefault().syncExec(donotification);
				}
			}
		}
		return null;
	}
	/**
	 * Passes the extension configuration to the superclass, then reads the children of its first
	 * child element.
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		super.setInitializationData(config, propertyName, data);
		IConfigurationElement[]run=config.getChildren();
		IConfigurationElement[]params=run[0].getChildren();
		for(int i=0;i<params.length;i++){
		}
	}

}
