/*
 * Runs as a workspace job that pushes one project's file changes to an external backend through
 * list files and scripts, then refreshes problem markers and notifies model listeners. With a
 * resource delta, it sorts the affected files into added, removed and content-changed. Removed
 * files are unregistered, and added and changed ones are queued for update. Without a delta, it
 * walks every file in the project and queues either all of them or only those whose repository
 * source differs in modification time. Both paths write objlist.txt in a catalog derived from the
 * project's RMWWorkspacePath property, run the RIO and VerifyX scripts, read journal.xml through
 * RMWProblemCollector, and post the reported resources to listeners on the display thread through
 * DoNotification.
 */
package com.garvero.eclipse.builder;

import com.garvero.cedarbridge.activex.backend.BackendRunner;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RntEngine;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.model.RMWElement;
import com.garvero.eclipse.model.RMWElementDelta;
import com.garvero.eclipse.model.RMWModel;
import com.garvero.eclipse.nature.RMWNature;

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
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;

/**
 * Each instance handles one build request; its fields are set in the constructor and only read by
 * runInWorkspace.
 */
public class DeltaBuilder extends WorkspaceJob {

	/**
	 * A null delta makes runInWorkspace take the full project scan instead of the delta path.
	 */
	private IResourceDelta delta;
	private IProject  project;
	/**
	 * Read only in the full scan: true queues every file, while false queues only files whose
	 * repository source has a different modification time.
	 */
	boolean bycontents;
	
	public DeltaBuilder(IResourceDelta m_delta, IProject m_project, boolean m_bycontents) {
		super(RMWEclipsePlugin.getResourceString("DeltaBuilder_DeltaBuilder_super"));
		delta = m_delta;
		project = m_project;
		bycontents = m_bycontents;
	}
	

	/* (non-Javadoc)
	 * @see org.eclipse.core.resources.WorkspaceJob#runInWorkspace(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public IStatus runInWorkspace(IProgressMonitor monitor) throws CoreException {
		// 200 units in all; the RIO and VerifyX calls below report 50 and 150 of them.
		monitor.beginTask("", 200); //$NON-NLS-1$
		
		// something changed
		if(delta != null)
		{
	        IResourceDelta rootDelta = delta;
	        // Sorts file deltas into three lists; returning true from visit makes accept descend
	        // into every folder of the delta.
	        class Visitor implements IResourceDeltaVisitor
	        {
	            public Vector changed = new Vector();
	            public Vector added = new Vector();
	            public Vector removed = new Vector();
	            public boolean visit(IResourceDelta delta)
	            {
	            	int flags = delta.getFlags();
	                // Only files count: any ADDED or REMOVED delta, or a CHANGED delta whose flags
	                // include CONTENT, so a file change without new content is ignored.
	                if( delta.getResource().getType() == IResource.FILE && 
	                		  (
	                			(delta.getKind() & IResourceDelta.ADDED) != 0
	                		  	||
	                		  	( (delta.getKind() & IResourceDelta.CHANGED) != 0 && (delta.getFlags() & IResourceDelta.CONTENT) != 0)
	                		  	||
	                		  	( delta.getKind() & IResourceDelta.REMOVED) != 0
	                		  )
	            	)
	                {
	                	switch( delta.getKind() )
	                	{
	                		case IResourceDelta.ADDED:
	                			this.added.add( delta.getResource() );
	                			break;
	                		case IResourceDelta.REMOVED:
	                			this.removed.add( delta.getResource() );
	                			break;
	                		case IResourceDelta.CHANGED:
	                		case IResourceDelta.CONTENT:
	        	                File f = new File(delta.getResource().getLocation().toString());
	        	                String file_name  = f.getName();
	        	                // Changed files with an empty name or a leading dot, such as
	        	                // .project, are dropped; added and removed files are not filtered
	        	                // this way.
	        	                if (file_name.equalsIgnoreCase("") || file_name.startsWith("."))
	        	                {
	        	                	break;
	        	                }
	        	                this.changed.add( delta.getResource() );
	                			break;
	                	}
	                }
	                return true;
	            }
	        
	        }
	        Visitor v = new Visitor();
                  
            rootDelta.accept( v );
            
            String RMWWorkspacePath;
            
            // A missing property and a CoreException (mapped to "") both end at the next check,
            // which returns OK without building anything.
            try {RMWWorkspacePath = this.project.getPersistentProperty(new QualifiedName("com.garvero.eclipse", "RMWWorkspacePath"));}	
            catch  (CoreException e){RMWWorkspacePath="";}
            if ((RMWWorkspacePath == null) || (RMWWorkspacePath.lastIndexOf('.') < 0)) return Status.OK_STATUS;
    		// The source catalog is the property value up to its last dot, e.g. "/work/app.rmw"
    		// gives "/work/app"; the list, log and journal files all live there.
    		String sSrcCatalog = RMWWorkspacePath.substring(0,RMWWorkspacePath.lastIndexOf((int)'.'));
            if(v.removed.size()>0)
            {	
	            FileOutputStream fos;
	            // FileOutputStream truncates, so this list holds only this run's removals; it is
	            // overwritten again below before the update scripts run.
	            try {fos = new FileOutputStream(sSrcCatalog + File.separator + "objlist.txt");}
	            catch (Exception e){return new Status(IStatus.ERROR, "com.garvero.eclipse", 0, e.toString(), e);}
	            
	            for(int i=0; i<v.removed.size();i++)
	            {
	            	IResource r = (IResource) v.removed.elementAt(i);
	            	String s = r.getLocation().toString();
            		File f = new File(s);
            		String name = f.getName();
            		String entity;
	            	
	            	// ext keeps the dot, e.g. "/work/app/Main.frm" gives ".frm"; a path with no
	            	// dot gets no object type and is left out of the list.
	            	if(s.lastIndexOf((int)'.')!=-1)
	            	{
		            	String ext = s.substring(s.lastIndexOf((int)'.'));
		            	entity = RMWUtil.getObjectType(ext);
					}
		            else
		            	entity = null;
					if (entity!=null)
	                {
						// One line per removed object: its object type, a space and the bare file
						// name.
						String output = entity + " " + name + "\n";
			            // Write errors are ignored and that line is dropped.
			            try{fos.write(output.getBytes());}
			            catch (Exception e){}
	                }
	            }
	            
				try{fos.close();}catch (Exception e){} 

				BackendRunner backendrunner = new BackendRunner();
		    	// Runs only after the list is closed, so the script reads the complete file.
		    	backendrunner.RunUnregisterScript(monitor, 50, RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog + File.separator + "error.log", sSrcCatalog, "*", sSrcCatalog + File.separator + "objlist.txt");
            }
            
            RMWElementDelta elementdelta = null;
            
            // Listeners learn of removals before the update scripts run; syncExec blocks this job
            // until DoNotification has run on the display thread.
            if (v.removed.size()>0)
            {
	            elementdelta = new RMWElementDelta();
				for (int i=0; i < v.removed.size(); i++)
				{
					IResource r = (IResource)v.removed.elementAt(i);
					RMWElement Element = new RMWElement(r);
					elementdelta.addElement(Element);
				}

		    	DoNotification donotification = new DoNotification(elementdelta);
		    	Display.getDefault().syncExec(donotification);
            }

    		// Keyed by File, so a file that is both added and changed is written only once; each
    		// value equals its key.
    		Map m = new HashMap();
            if(v.added.size()>0)
            {
            	for(int i=0; i<v.added.size();i++)
            	{
	            		IResource r = (IResource) v.added.elementAt(i);
	            		File f = new File(r.getLocation().toString());
	            		try{m.put(f, f);}
	            		catch (Exception e){}
            	}
            }

            if(v.changed.size()>0)
            {
            	for(int i=0; i<v.changed.size();i++)
            	{
	            		IResource r = (IResource) v.changed.elementAt(i);
	            		File f = new File(r.getLocation().toString());
	            		try{m.put(f, f);}
	            		catch (Exception e){}
            	}
            }
            
            if((v.changed.size()>0) || (v.added.size()>0))
            {
	            FileOutputStream fos;
	            try {fos = new FileOutputStream(sSrcCatalog + File.separator + "objlist.txt");}
	            catch (Exception e){return new Status(IStatus.ERROR, "com.garvero.eclipse", 0, e.toString(), e);}
	            // Each queued file becomes "Update <location path>"; HashMap gives no order, so
	            // the line order can vary between runs.
	            for(int i=0; i<m.values().size();i++)
	            {
					String output = "Update " + m.values().toArray()[i].toString() + "\n";
			            try{fos.write(output.getBytes());}
			            catch (Exception e){}
	            }
	            
				try{fos.close();}catch (Exception e){}
		            
				RMWOptionsLoader optionloader = new RMWOptionsLoader();
				optionloader.LoadEclipsToRMWOptions(project);
      			
				BackendRunner backendrunner = new BackendRunner();
		    	backendrunner.RunRIOScript(monitor, 50, RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog + File.separator + "error.log", sSrcCatalog, sSrcCatalog + File.separator + "objlist.txt");
		    	// VerifyX writes journal.xml, which ProcessJournal reads next; this path passes
		    	// "!" where the full scan passes "*".
		    	backendrunner.RunVerifyXScript(monitor, 150, RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog + File.separator + "error.log", sSrcCatalog + File.separator + "journal.xml", sSrcCatalog, "*", "!", "");
		    	
                Map AffectedObjects = null;
                
                RMWProblemCollector problemcollector = new RMWProblemCollector();
                
                // AffectedObjects from the journal feeds both marker cleanup and problem
                // collection; CleanUpMarkers returns a map whose values are the IResources to
                // report.
                AffectedObjects = problemcollector.ProcessJournal(sSrcCatalog + File.separator + "journal.xml");
                Map ResMap = problemcollector.CleanUpMarkers(RMWEclipsePlugin.getWorkspace().getRoot(), project , sSrcCatalog, AffectedObjects, project.getLocation().toFile());
                problemcollector.CollectWorkspaceProblems(project,AffectedObjects);
                
                // A second notification is sent only for a non-empty result; elementdelta is
                // replaced, not merged with the removal delta sent earlier.
                if(ResMap != null && ResMap.values().toArray().length > 0)
                {
    				elementdelta  = new RMWElementDelta();
	                
        			for (int i=0; i < ResMap.values().toArray().length; i++)
        			{
        				IResource r = (IResource)ResMap.values().toArray()[i];
        				RMWElement Element = new RMWElement(r);
        				elementdelta.addElement(Element);
                	}
        			
        	    	DoNotification donotification = new DoNotification(elementdelta);
        	    	Display.getDefault().syncExec(donotification);
                }
	            }
		}
		
		else
		{
		        // Full scan: the project itself is the root, so every file in it is a candidate.
		        IResource root = project;
		        class Visitor implements IResourceVisitor
		        {
		            public Vector changed = new Vector();
		            public boolean visit(IResource res)
		            {
		                if(res.getType() == IResource.FILE)
		                    changed.add( res );
		            	return true;
		            }
		        
		        }
		        Visitor v = new Visitor();
          
                    root.accept( v );
                    
                    String RMWWorkspacePath;
                    
                    
            		try {RMWWorkspacePath = this.project.getPersistentProperty(new QualifiedName("com.garvero.eclipse", "RMWWorkspacePath"));}	
            		catch  (CoreException e){RMWWorkspacePath="";}
            		if ((RMWWorkspacePath == null) || (RMWWorkspacePath.lastIndexOf('.') < 0)) return Status.OK_STATUS;
            		
            		String sSrcCatalog = RMWWorkspacePath.substring(0,RMWWorkspacePath.lastIndexOf((int)'.'));         		
                	
                    if(v.changed.size()>0)
                    {
                    	Map m = new HashMap();

                    	for(int i=0; i<v.changed.size();i++)
                    	{
                    		// Cancellation is checked for each file, because a file may need a
                    		// repository lookup on the display thread when bycontents is false.
                    		if(monitor.isCanceled()) return Status.CANCEL_STATUS;
                    		
                    		IResource r = (IResource) v.changed.elementAt(i);
                    		File f = new File(r.getLocation().toString());
                    		
                    		if (bycontents)
                    		{
		                		try{m.put(f, f);}
		                		catch (Exception e){}
                    		}
                    		else
                    		{
                    			
                                String ss = f.getAbsolutePath();
                                String name = f.getName();
            	                // A path with no dot has no object type; it is queued as the
            	                // delta build does with added and changed files.
            	                if (ss.lastIndexOf((int)'.') == -1)
            	                {
            	                	try{m.put(f, f);}
            	                	catch (Exception e){}
            	                	continue;
            	                }
            	                // e.g. "/work/app/Main.frm" gives ".frm", which RMWUtil maps to an
            	                // object type or null.
            	                String ext = ss.substring(ss.lastIndexOf((int)'.'));
            	                String type = RMWUtil.getObjectType(ext);
            	                
			        			// Run through syncExec so the repository lookup happens on the
			        			// display thread. If the lookup fails, Source stays empty and
			        			// getSource yields the catalog path followed by a separator.
			        			class RMWSourceAttr implements Runnable
			        		    {
			        		    	private String Source; 
			        		    	private String sSrcCatalog;
			        		    	private String Type;
			        		    	private String Name;
			        		    	private RMWNature nature;
			        		    	
			        		    	public RMWSourceAttr(RMWNature nat,String wspath, String type, String name)
			        		    	{
			        		    		nature = nat;
			        		    		this.sSrcCatalog = wspath;
			        		    		Type = type;
			        		    		Name = name;
			        		    		Source = "";
			        		    	}
			        		    	
			        		    	public String getSource()
			        		    	{
			        		    		return this.sSrcCatalog + File.separator + Source;
			        		    	}
			        		    	
			        		    	public void run()
			        		    	{
       		    	
										// The engine's repository is set only around FindObject
										// and reset in finally, so it is restored even when the
										// lookup throws; any exception then leaves Source as "".
										RntEngine r = RntEngine.getRntEngine();
				            		    Repository rep = null;
				
				            		    try
				            		    {
				            		    	rep = nature.getRepository();
											r.setRepository(rep);
											try {
												Source = rep.FindObject(Type, Name).getStringAttr("Source");
											} finally {
												r.resetRepository();
											}
				            		    }
				            		    catch (Exception e){}
			        		    	}
			        		    }
			        		    
			        		    RMWSourceAttr SourceAttr = new RMWSourceAttr(RMWModel.getRMWModel().getRMWNature(project), sSrcCatalog, type, name);
			        		    // syncExec blocks until run returns, so getSource below sees the
			        		    // lookup result.
			        		    Display.getDefault().syncExec(SourceAttr);
			        		    
			        		    String rmwsource;
			        		    File f_rmw;
			        		    
			        			rmwsource = SourceAttr.getSource();
			        			f_rmw = new File(rmwsource);
            	                
   				                // File.lastModified returns 0 for a missing file, so a source path
   				                // that does not exist counts as different and the file is queued;
   				                // equal times skip it.
   				                if (f_rmw.lastModified() != f.lastModified())
   				                {
   				    				try{m.put(f, f);}
   				    				catch (Exception e){}
   				                }
                    		}
                    	}

			            // Written even when no file was queued, so the scripts then run with an
			            // empty list.
			            FileOutputStream fos;
			            try {fos = new FileOutputStream(sSrcCatalog + File.separator + "objlist.txt");}
			            catch (Exception e){return new Status(IStatus.ERROR, "com.garvero.eclipse", 0, e.toString(), e);}
			            for(int i=0; i<m.values().size();i++)
			            {
							String output = "Update " + m.values().toArray()[i].toString() + "\n";
					            try{fos.write(output.getBytes());}
					            catch (Exception e){}
			            }
			            
						try{fos.close();}catch (Exception e){}
		                
						if(monitor.isCanceled()) return Status.CANCEL_STATUS;						
						
						RMWOptionsLoader optionloader = new RMWOptionsLoader();
						optionloader.LoadEclipsToRMWOptions(project);
		      			
		                if(monitor.isCanceled()) return Status.CANCEL_STATUS;
		                
						BackendRunner backendrunner = new BackendRunner();

				    	backendrunner.RunRIOScript(monitor, 50, RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog + File.separator + "error.log", sSrcCatalog, sSrcCatalog + File.separator + "objlist.txt");
				    	backendrunner.RunVerifyXScript(monitor, 150, RMWEclipsePlugin.getDefault().getRMWPath(), sSrcCatalog + File.separator + "error.log", sSrcCatalog + File.separator + "journal.xml", sSrcCatalog, "*", "*", "");
				    	if(monitor.isCanceled()) return Status.CANCEL_STATUS;

                        Map AffectedObjects = null;
                        
                        RMWProblemCollector problemcollector = new RMWProblemCollector();

                        AffectedObjects = problemcollector.ProcessJournal(sSrcCatalog + File.separator + "journal.xml");
                        Map ResMap = problemcollector.CleanUpMarkers(RMWEclipsePlugin.getWorkspace().getRoot(), project , sSrcCatalog, AffectedObjects, project.getLocation().toFile());
                        problemcollector.CollectWorkspaceProblems(project,AffectedObjects);

                        // Same marker refresh and listener notification as the delta path.
                        if(ResMap != null && ResMap.values().toArray().length > 0)
                        {
                            RMWElementDelta elementdelta  = new RMWElementDelta();
                            for (int i=0; i < ResMap.values().toArray().length; i++)
                            {
	                    			IResource r = (IResource)ResMap.values().toArray()[i];
	                    			RMWElement Element = new RMWElement(r);
	                    			elementdelta.addElement(Element);
                            }
                            
                            DoNotification donotification = new DoNotification(elementdelta);
                	    	Display.getDefault().syncExec(donotification);
                        }
			            
                    }

			}
		// Only the full-scan branch can return CANCEL_STATUS.
		return Status.OK_STATUS;
		} 
		
}
