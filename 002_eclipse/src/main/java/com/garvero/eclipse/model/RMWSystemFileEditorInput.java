/*
 * Wraps an RMWSystemFile as a path-based editor input, so text editors can open a file that lives
 * outside the Eclipse workspace by its absolute location. The input acts as its own location
 * provider, answering getPath for inputs of this type. It also adapts to a workbench adapter that
 * labels the input with the file name. Any other adapter request is passed on to the platform
 * adapter manager.
 */
package com.garvero.eclipse.model;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.editors.text.ILocationProvider;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class RMWSystemFileEditorInput implements IPathEditorInput,
                                                 ILocationProvider
{

    private RMWSystemFile fFile;

    /**
     * Supplies only a label, the input's file name; children, parent and image are null, and
     * getLabel casts its argument, so it must receive an RMWSystemFileEditorInput.
     */
    private class WorkbenchAdapter implements IWorkbenchAdapter 
    {

        WorkbenchAdapter()
        {
        }
        
        public Object[] getChildren(Object o)
        {
            return null;
        }


        public ImageDescriptor getImageDescriptor(Object object)
        {
            return null;
        }


        public String getLabel(Object o)
        {
            return ((RMWSystemFileEditorInput)o).getName();
        }


        public Object getParent(Object o)
        {
            return null;
        }
        
    }

    private WorkbenchAdapter fWorkbenchAdapter = new WorkbenchAdapter();

    /**
     * Class objects for the two adapter types, shared by all instances, null until getAdapter
     * first resolves them by name.
     */
    static Class locationProviderClass;

    static Class workbenchAdapterClass;
    
    public RMWSystemFileEditorInput(RMWSystemFile file)
    {
        super();
        fFile = file;
        fWorkbenchAdapter = new WorkbenchAdapter();
    }



    public boolean exists()
    {
        // Checks the local file on every call, so it turns false once the file is deleted.
        return fFile.getFile().exists();
    }


    public ImageDescriptor getImageDescriptor()
    {
        return null;
    }


    public RMWSystemFile getFile()
    {
        return fFile;
    }


    public String getName()
    {
        return fFile.getFile().getName();
    }


    public IPersistableElement getPersistable()
    {
        return null;
    }


    public String getToolTipText()
    {
        return fFile.getFile().getAbsolutePath();
    }


    // Adapts to the location provider and the workbench adapter, anything else goes to the adapter manager
    public Object getAdapter(Class adapter)
    {
        // Compares with equals, so only a request for exactly ILocationProvider returns this
        // input; a missing class surfaces as NoClassDefFoundError.
        Class type = locationProviderClass;
        if (type == null)
        {
            try
            {
                type = Class.forName("org.eclipse.ui.editors.text.ILocationProvider");
            } catch (ClassNotFoundException ex)
            {
                throw new NoClassDefFoundError(ex.getMessage());
            }
            locationProviderClass = type;
        }
        if (type.equals(adapter))
            return this;
        
        
        type = workbenchAdapterClass;
        if (type == null)
        {
            try
            {
                type = Class.forName("org.eclipse.ui.model.IWorkbenchAdapter");
            } catch (ClassNotFoundException ex)
            {
                throw new NoClassDefFoundError(ex.getMessage());
            }
            workbenchAdapterClass = type;
        }
        // The same lazy lookup for IWorkbenchAdapter returns the shared inner adapter instance.
        if (type.equals(adapter))
            return fWorkbenchAdapter;
        
        return Platform.getAdapterManager().getAdapter(this, adapter);
    }


    public IPath getPath(Object element)
    {
        // Answers for any input of this type passed in, not just this one; other elements give
        // null.
        if (element instanceof RMWSystemFileEditorInput)
        {
            RMWSystemFileEditorInput input = (RMWSystemFileEditorInput)element;
            return new Path(input.fFile.getFile().getAbsolutePath());
        }
        
        return null;
    }


    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (o instanceof RMWSystemFileEditorInput)
        {
            RMWSystemFileEditorInput input = (RMWSystemFileEditorInput)o;
            return fFile.getFile().equals(input.fFile.getFile());
        } else if (o instanceof IPathEditorInput)
        {
            IPathEditorInput input = (IPathEditorInput)o;
            return this.getPath().equals(input.getPath());
        }

        return false;
    }


    /**
     * Hashes the File, matching the first equality branch.
     */
    public int hashCode()
    {
        return fFile.getFile().hashCode();
    }


    public IPath getPath()
    {
        return new Path(fFile.getFile().getAbsolutePath());
    }

}
