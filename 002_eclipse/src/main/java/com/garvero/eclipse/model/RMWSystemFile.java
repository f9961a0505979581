/*
 * Names a local file in an RMW workspace, located under the RMWNature's workspace path and name
 * plus a relative path; equality and hashing follow the resulting File.
 */
package com.garvero.eclipse.model;

import com.garvero.eclipse.nature.RMWNature;

import java.io.File;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;

public class RMWSystemFile implements IAdaptable
{

    private File mFile;
    private RMWNature mPrj;

    public RMWSystemFile(String localPath, RMWNature prj)
    {
        // Joins the parts with the platform separator, e.g. workspace path /ws, name A and
        // localPath src/x.c give /ws/A/src/x.c.
        mFile = new File(prj.getRMWWorkspacePath() + File.separator + 
                          prj.getRMWWorkspaceName() + File.separator + localPath);
        mPrj = prj;
    }

    public RMWNature getRMWNature()
    {
        return mPrj;
    }


    public File getFile()
    {
        return mFile;
    }


    public String getLocalPath()
    {
        String path = mFile.getAbsolutePath();
        
        String rootName = mPrj.getRMWWorkspacePath() + File.separator +
                          mPrj.getRMWWorkspaceName() + File.separator;

        // Cuts off the root prefix by its length only: for /ws/A/src/x.c the root /ws/A/ has 6
        // characters, leaving src/x.c.
        return path.substring(rootName.length(), path.length());
    }



    public Object getAdapter(Class adapter)
    {
        return Platform.getAdapterManager().getAdapter(this, adapter);
    }
    
    
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        
        if (o instanceof RMWSystemFile)
        {
            return this.getFile().equals(((RMWSystemFile)o).getFile()); 
        }
        
        return false;
    }
    
    
    public int hashCode()
    {
        return this.getFile().hashCode();
    }
    
}
