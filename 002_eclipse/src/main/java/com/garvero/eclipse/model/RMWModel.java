package com.garvero.eclipse.model;

import com.garvero.cedarbridge.RMWRuntime;
import com.garvero.cedarbridge.hypercode.HCEngine;
import com.garvero.cedarbridge.options.RMWOptionsManager;
import com.garvero.cedarbridge.repository.RntEngine;
import com.garvero.cedarbridge.util.RCommonServ;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.builder.DeltaBuilder;
import com.garvero.eclipse.builder.DoNotification;
import com.garvero.eclipse.nature.RMWNature;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Vector;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.ISaveContext;
import org.eclipse.core.resources.ISaveParticipant;
import org.eclipse.core.resources.ISavedState;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Single model shared by the plugin. The instance is built when the class loads, and its
 * constructor calls PlatformUI.getWorkbench(), so the workbench must already be running.
 */
public class RMWModel
{

    // This  is the singleton instance of RMWModel.
    private static final RMWModel model = new RMWModel();

   
    private IProjectInfoProvider eclipseProvider;    
    private IProjectInfoProvider zosProvider;

    /**
     * Cache of natures keyed by project name. getRMWNature drops an entry once its project is no
     * longer accessible or has lost the RMW nature.
     */
    private HashMap rmwProjects = new HashMap(5);
    
   
    // ActivationListener listen to editor activation (switching between different editor windows)
    // When activated, it queries the problem markers for the file in the editor and
    // adjusts the character position (dynamically changing the character position in the
    // problem marker does not work well because, it workes asynchronously and the  
    // position is regularly overwritten by the Editor implementation)    
    private class ActivationListener implements IPartListener2, IWindowListener
    {
        public void partActivated(IWorkbenchPartReference ref)
        {
	    updateRMWProblems(ref);	    
        }
        
        public void partBroughtToTop(IWorkbenchPartReference ref)
        {
            updateRMWProblems(ref);
        }
        
        public void partClosed(IWorkbenchPartReference ref)
        {
            
        }
        public void partDeactivated(IWorkbenchPartReference ref)
        {
            
        }

        public void partOpened(IWorkbenchPartReference ref)
        {
            
        }
        
        public void partHidden(IWorkbenchPartReference ref)
        {
            
        }
        public void partVisible(IWorkbenchPartReference ref)
        {
            
        }

        public void partInputChanged(IWorkbenchPartReference ref)
        {
            updateRMWProblems(ref);
        }

        public void windowActivated(IWorkbenchWindow window)
        {
            
        }
        
        public void windowDeactivated(IWorkbenchWindow window)
        {
        }

        public void windowClosed(IWorkbenchWindow window)
        {
            // Listeners are attached per window, so the closing window's part listener is detached
            // here.
            window.getPartService().removePartListener(this);
            // After the last window is closed, also close the RMW environment.
            int windowcount = window.getWorkbench().getWorkbenchWindowCount();
            // The closing window is expected to still be counted, so a count of 1 means it is the
            // last one.
            if (windowcount == 1)
                RMWRuntime.closeRMWWorkspace();            
        }

        public void windowOpened(IWorkbenchWindow window)
        {
            window.getPartService().addPartListener(this);
        }

        private void updateRMWProblems(IWorkbenchPartReference ref)
        {
            // false: a part that has not been restored is not created just to fix markers.
            IWorkbenchPart part = ref.getPart(false);
            if (part == null)
                return;
            
            if (part instanceof ITextEditor)
            {  	
                IEditorPart edpart = (IEditorPart)part;
                IEditorInput ei = edpart.getEditorInput();
                if (ei instanceof IFileEditorInput)
                {
                    try
                    {
                        IFile editorfile = ((IFileEditorInput)ei).getFile();
                        // Only this plugin's problem markers are adjusted; other marker types keep
                        // their positions.
                        IMarker problems[] = editorfile.findMarkers("com.garvero.eclipse.RMWProblemMarker", false, IResource.DEPTH_INFINITE);
                        IDocument doc = ((ITextEditor)part).getDocumentProvider().getDocument(ei);
                        for (int i = 0; i < problems.length; i++)
                        {
                            // "RMWCol" is 1-based. -1 marks a marker whose position has already
                            // been applied. A missing attribute throws, which ends the loop for
                            // this editor.
                            int column = ((Integer)problems[i].getAttribute("RMWCol")).intValue();
                            if (column != -1)
                            {
                                int line = ((Integer)problems[i].getAttribute(IMarker.LINE_NUMBER)).intValue();
                                // LINE_NUMBER is 1-based while IDocument lines are 0-based.
                                // Example: line 3 starting at offset 40 with column 5 gives offset
                                // 40 + 4 = 44.
                                int offset = doc.getLineOffset(line - 1);	        
                                
                                offset += column - 1;
                                problems[i].setAttribute(IMarker.CHAR_START, new Integer(offset));
                                // Start and end are equal, so the problem is placed at one
                                // character position rather than a range.
                                problems[i].setAttribute(IMarker.CHAR_END, new Integer(offset));
                                // Resetting to -1 makes the adjustment run only once per marker,
                                // even though every activation calls this method again.
                                problems[i].setAttribute("RMWCol", new Integer(-1));                                    
                            }
                        }
                    } catch (Exception e)
                    {
                        // Any failure (missing attribute, bad line, no document) leaves the
                        // remaining markers of this editor unadjusted.
                        return;
                    }
                }
            }
        }        
    }
    
    private ActivationListener fActivationListener;
    
    
    
    private class RMWWorkspaceSaveParticipant implements ISaveParticipant
    {
        public void doneSaving(ISaveContext context)
        {
            
        }

        public void prepareToSave(ISaveContext context)
        {
            
        }

        public void rollback(ISaveContext context)
        {
            
        }

        public void saving(ISaveContext context)
        {
            // Asks the workspace to keep a delta, so the changes made while the plugin is not
            // running are replayed at the next start through addSaveParticipant.
            context.needDelta(); 
        }    
    }


    // The project listener is a listener that is notified about workspace changes.
    // It is notified, when a project is opened or closed, a new project is created or deleted, 
    // or a file in the workspace has been added, deleted or changed.
    // When a changed project has the RMW Nature, the nature is added to our internal
    // model and, if enabled, the project is synchronized.
    // 
    private class ProjectListener implements IResourceChangeListener
    {
	
        class DeltaAnalyze implements IResourceDeltaVisitor
        {
            /**
             * Returns true only for resources above project level (the workspace root), so the
             * visit reaches projects but never descends into their files.
             */
            public boolean visit(IResourceDelta delta)
            {
                IResource res = delta.getResource();
                if (res instanceof IProject)
                {
                    switch (delta.getKind())
                    {
                        case IResourceDelta.CHANGED :
                            // Marker changes are ignored
                            if ((delta.getFlags() & IResourceDelta.MARKERS) != 0)
                            {
                                // Marker-only changes, including those made by updateRMWProblems,
                                // never schedule a synchronization.
                                return false;
                            }
                            else
                                if (getRMWNature(res) != null)
                                {
                                    // Now check, if the synch option is set for this project
                                    try 
                                    {
                                        // Synchronization runs only if the property is "true", in
                                        // any case. A missing property reads as null and is
                                        // skipped.
                                        if ("true".equalsIgnoreCase(((IProject) res).getPersistentProperty(new QualifiedName("com.garvero.eclipse", "RMWSynchronizeAutomatically"))))
                                        {
                                            // The delta is handed to a background job, so the
                                            // resource listener does not wait for the
                                            // synchronization.
                                            DeltaBuilder db = new DeltaBuilder(delta, (IProject) res, true);
                                            db.schedule();
                                        }
                                    }
                                    catch (CoreException ce)
                                    {
                                        // DO NOTHING, no synchronization is activated
                                        // if we cannot access the persistent property
                                    }                                        
                                    
                                    return false;
                                }
                            return false;

                        default :
                            // Only notify about Project Changes, other changes are just ignored for now.
                            RMWElementDelta elementdelta = new RMWElementDelta();
                            elementdelta.addElement(new RMWElement(res));
                            DoNotification donotification = new DoNotification(elementdelta);
                            // syncExec runs the notification on the UI thread and blocks this
                            // listener until every element listener has returned.
                            Display.getDefault().syncExec(donotification);
                            return false;
                    }          
                }      

                return true;
            }
        }        

        
        public void resourceChanged(IResourceChangeEvent event)
        {
            
            event.getResource();
            // The listener is registered for POST_CHANGE only, so the other branches have no
            // effect.
            switch (event.getType())
            {
                case IResourceChangeEvent.PRE_BUILD : 
                    break;
                case IResourceChangeEvent.POST_BUILD: 
                    break;
                case IResourceChangeEvent.POST_CHANGE :
                    try
                    {
                        // Any exception thrown while visiting ends the processing of this event
                        // without being reported.
                        event.getDelta().accept(new DeltaAnalyze());
                    } catch (Exception e)
                    {
                        return;
                    }
                    break;
                default :
                    break;
            }
        }
    }

    private ProjectListener fProjectListener;

    /**
     * Starts with room for 5 entries; addElementChangedListener doubles it when full.
     */
    private IRMWElementChangedListener[] elementChangedListeners = new IRMWElementChangedListener[5];
    private int elementChangedListenerCount = 0;    
    
    // Extension point name
    private static final String EXTENSION_POINT = "com.garvero.eclipse.rmwmodel";

    // name of the extension
    private static final String MODEL_NAME_ATTRIBUTE = "name";

    // name of the class attribute
    private static final String CLASS_ATTRIBUTE = "class";

    //use factory methods for instance creation
    private RMWModel()
    {
        // The Eclipse provider must be set before installListeners, because listener callbacks
        // call getRMWNature, which reads it first.
        this.eclipseProvider = new StandardProjectProvider();
        // Eventually add a zos provider.
        processModelExtension();
        installListeners();        
    }


    
       
    /**
     * Each member of the extension point replaces zosProvider, so the last valid one wins. The
     * scan stops at the first member that fails to load or is not an IProjectInfoProvider.
     */
    private void processModelExtension()
    {
        // we just don't know about a zos profider
        zosProvider = null;
        // Now process all the extensions and create the composites
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IExtensionPoint point = registry.getExtensionPoint(EXTENSION_POINT);
        if (point == null)
            return;
        
        IConfigurationElement[] members = point.getConfigurationElements();
        for (int m = 0; m < members.length; m++)
        {
            IConfigurationElement member = members[m];
            try
            {
                Object obj = member.createExecutableExtension(CLASS_ATTRIBUTE);
                if (!(obj instanceof IProjectInfoProvider))
                    return;
                setzosProvider((IProjectInfoProvider)obj);     
            } catch (CoreException ce)
            {
                return; 
            }
        }
    }    


    
    /**
     * For the ZOS provider, no default implementation is onboard. Therefore it has
     * to be set from plugins that extend the composite model
     * @see com.garvero.eclipse.model.IProjectInfoProvider
     * @param pi The project info provider
     */
    public void setzosProvider(IProjectInfoProvider pi)
    {
        zosProvider = pi;
    }

    /**
     * Return the RMWNature for an Object.
     * @param obj The Object
     * @see com.garvero.eclipse.nature.RMWNature
     * @return The RMWNature
     */
    public RMWNature getRMWNature(Object obj)
    {
        RMWNature prj = null;
        
        String prjName = null;
        // The Eclipse provider is asked first. The zos provider is used only when the Eclipse
        // provider does not know a project for obj, and the provider that named the project is
        // then the one asked for the nature.
        IProjectInfoProvider provider = this.eclipseProvider;
        prjName = provider.getProjectName(obj);
        
        if (prjName == null && this.zosProvider != null)
        {
            provider = this.zosProvider;
            prjName = provider.getProjectName(obj);        
        }
        
        if (prjName == null)
            return null;
        
        if ((prj = (RMWNature)rmwProjects.get(prjName)) != null)
        {
            try
            {
                // Check the cache, if the object still exists and is still open
                if (prj.getProvider().isAccesible(prj.getProject()) && prj.getProvider().hasRMWNature(prj.getProject()))
                    return prj;
                rmwProjects.remove(prjName); // not open anymore - remove from cache
                return null;
            } catch (Exception e)
            {
                // An exception here returns null but leaves the cache entry in place, so the next
                // call checks it again.
                return null; // Project has been deleted or is not open
            }
        }
     
        // The object was not found in the cache, ask the provider that knows its project.
        prj = provider.getRMWNature(obj);
        if (prj != null)
            rmwProjects.put(prjName, prj); // add it to our cache.
        return prj;
    }

    public InputStream getResourceContent(Object obj)
    {
        // The same procedure as for the RMWNature applies for the 
        // content, the first check register for the eclipse 
        // default provider, that will get content of local files 
        // otherwise the content will be empty.

        // This procedure should work as well for the resource
        // name.
        
        InputStream in = null;
        in = this.eclipseProvider.getResourceContent(obj);
        // The zos provider is consulted only when the Eclipse provider returns null.
        if (in == null && zosProvider != null)
            return zosProvider.getResourceContent(obj);
        else
            return in;
    }
    
   
    public String getResourceName(Object obj)
    {
        String name = null;
        name = this.eclipseProvider.getResourceName(obj);
        if (name == null && zosProvider != null)
            return zosProvider.getResourceName(obj);
        else
            return name;
    }
    


    public IProjectInfoProvider getProjectProvider(Object obj)
    {
        // A system file has no provider of its own; it is resolved through the project of its
        // nature.
        if (obj instanceof RMWSystemFile)
            return getProjectProvider(((RMWSystemFile)obj).getRMWNature().getProject());
        else if (this.eclipseProvider.checkResourceType(obj))
            return this.eclipseProvider;
        else if (this.zosProvider != null && this.zosProvider.checkResourceType(obj))
            return this.zosProvider;
        else 
            return null; // No provider available
    }

    /**
     * This method returns a vector for which will be filled by all
     * availiable projects from all providers. 
     * @return A vector for which will be filled by all
     * availiable projects from all providers.
     */
    public Vector getAllEclipseProjects()
    {
        // Never returns null; when no provider has projects the vector is empty.
        Vector prjs = new Vector(5, 5);
        Vector ep = this.eclipseProvider.getAllEclipseProjects();
        if (ep != null)
            prjs.addAll(ep);
        
        if (this.zosProvider != null)
        {
            ep = this.zosProvider.getAllEclipseProjects();
            if (ep != null)
                prjs.addAll(ep);
        }
            
        return prjs;
    }
    


    
    
    /**
     * This method returns the project object for the name, looked up first in the
     * eclipse provider and then in the ZOS provider.
     * @param name the project name
     * @return the project object, or null if no provider knows it
     */
    public Object getProject(String name)
    {
        Object prj = eclipseProvider.getProject(name);

        if (prj != null)
            return prj;
        
        if (this.zosProvider != null)
            return this.zosProvider.getProject(name);
        else
            return null; 
    }
    

    
    /**
     * 
     * @param part
     * @return Returns a valid handle or file (as Object) object for the editor input
     */
     public Object checkEditorInput(IWorkbenchPart part)
     {
         Object file = null;
         
         // Unlike the other lookups, the zos provider is asked first here, and the Eclipse
         // provider only when it finds nothing.
         if (this.zosProvider != null)
             file = this.zosProvider.checkEditorInput(part);
         
         if (file == null)
             file = eclipseProvider.checkEditorInput(part);

         return file;
     }


    
  
    public IEditorPart openEditor(IWorkbenchPage page, Object input, boolean activate)throws PartInitException {
        IProjectInfoProvider provider = getProjectProvider(input);
        return provider.openEditor(page, input, activate);
    }


 
    public String getRMWPath()
    {
        return RCommonServ.GetRescueDir();
    }

    public static final RMWModel getRMWModel()
    {
        return model;
    }


    public void openModel()
    {
        // Called only for their side effects; the returned instances are discarded.
        HCEngine.getHCEngine();
        RntEngine.getRntEngine();
        RMWOptionsManager.getOptionsManager();
    }


    public void closeModel()
    {
        // Don't close the workspace, this is done when the last workbench window closes.
        // Because the model is used in the attach view, removing it here
        // and adding it in the attach view does not work.
    }
    
    /**
     * Adds the given listener for changes to RMW elements.
     * The listener will be informed of RMW element changes.
     * A more detailed description of the event given to the listener can be found at @see com.garvero.eclipse.model.RMWElementChangedEvent.
     * 
     * @see IRMWElementChangedListener
     * @see com.garvero.eclipse.model.RMWElementChangedEvent
     * @param listener the listener.
     */
    public static void addRMWElementChangedListener(IRMWElementChangedListener listener)
    {
	getRMWModel().addElementChangedListener(listener);
    }

    private void addElementChangedListener(IRMWElementChangedListener listener)
    {
	// check for existance
	for (int i = 0; i < elementChangedListenerCount; ++i)
	{
	    // Duplicates are detected with equals and ignored, so each listener is notified at most
	    // once per delta.
	    if (elementChangedListeners[i].equals(listener))
		return; // Already registered
	}

	// Enlarge array if necessary.
	int length;
	if ((length = elementChangedListeners.length) == elementChangedListenerCount)
	{
	    // Capacity doubles when full, for example 5, then 10, then 20; existing entries keep their
	    // order.
	    System.arraycopy(elementChangedListeners, 0,
			     elementChangedListeners = new IRMWElementChangedListener[length * 2], 0, length);
	}

	// now register it
	elementChangedListeners[elementChangedListenerCount++] = listener;
    }

   
    public static void removeRMWElementChangedListener(IRMWElementChangedListener listener)
    {
	getRMWModel().removeElementChangedListener(listener);
    }

    private void removeElementChangedListener(IRMWElementChangedListener listener)
    {
	for (int i = 0; i < elementChangedListenerCount; i++)
	{

	    if (elementChangedListeners[i].equals(listener))
	    {

		// need to clone defensively since we might be in the middle of listener notifications
		int length = elementChangedListeners.length;
		// The array is replaced rather than shifted in place, so an array reference taken before
		// the removal keeps its entries. Example: removing index 1 of 3 copies entry 0, moves
		// entry 2 to index 1, and the count becomes 2.
		IRMWElementChangedListener[] newListeners = new IRMWElementChangedListener[length];
		System.arraycopy(elementChangedListeners, 0, newListeners, 0, i);
		int trailingLength = elementChangedListenerCount - i - 1;
		if (trailingLength > 0)
		    System.arraycopy(elementChangedListeners, i + 1, newListeners, i, trailingLength);

		// update manager listener state
		elementChangedListeners = newListeners;
		elementChangedListenerCount--;
		return;
	    }
	}
    }
    
    public static void notifyRMWElementListeners(RMWElementDelta delta)
    {
	getRMWModel().notifyElementListeners(delta);
    }
    
    /**
     * Notifies all registered listeners about the given RMW element delta.
     * 
     * @see IRMWElementChangedListener
     * @see com.garvero.eclipse.model.RMWElementChangedEvent
     * @param delta the element delta.
     */
    private void notifyElementListeners(RMWElementDelta delta)
    {

	final RMWElementChangedEvent extraEvent = new RMWElementChangedEvent(delta);

	// Value of listeners at the iteration start
	IRMWElementChangedListener[] listeners = elementChangedListeners;
	int listenerCount = elementChangedListenerCount;
	for (int i = 0; i < listenerCount; ++i)
	{
	    // The array and the count are taken once before the loop, so registrations changed by
	    // a listener take effect from the next notification.
	    final IRMWElementChangedListener listener = listeners[i];
	    // wrap callbacks with Safe runnable for subsequent listeners to be called when some are causing grief
	    Platform.run(new ISafeRunnable()
	    {
		    public void handleException(Throwable exception){
			RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("RMWModel_notifyElementListeners_handleException_logmsg"), exception);
		    }
		    
		    public void run() throws Exception{
			listener.elementChanged(extraEvent);
		    }
		});
	}

    }
    
    
    private void installListeners()
    {
        // First of all attach a listener to the active page/editor
        fActivationListener = new ActivationListener();
        PlatformUI.getWorkbench().addWindowListener(fActivationListener);
        
        IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
        // windowOpened fires only for windows opened later, so windows that already exist get the
        // part listener here.
        for (int i = 0, length = windows.length; i < length; i++)
            windows[i].getPartService().addPartListener(fActivationListener);        

        // Now attach a resource change listener (Project open/close/creation etc.)
        fProjectListener = new ProjectListener();
        ResourcesPlugin.getWorkspace().addResourceChangeListener(fProjectListener, IResourceChangeEvent.POST_CHANGE);

        // At last, install a Save Participant to ensure delta will be collected even
        // if plugin is not loaded.
        try
        {
            ISaveParticipant saveParticipant = new RMWWorkspaceSaveParticipant();
            // lastState is non-null only when an earlier session saved state. Its delta goes
            // through the same listener as live changes.
            ISavedState lastState = ResourcesPlugin.getWorkspace().addSaveParticipant(RMWEclipsePlugin.getDefault(), saveParticipant);
            if (lastState != null)
                lastState.processResourceChangeEvents(fProjectListener);
        } catch (Exception e)
        {
        }

    }


}
