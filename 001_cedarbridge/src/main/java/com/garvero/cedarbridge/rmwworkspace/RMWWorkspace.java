/*
 * Declares a workspace handle that opens a workspace, a project and a log, exposes the repository
 * and three levels of options, registers files and runs named backend methods on a repository
 * object. Only the two path strings are held here; all other behaviour is left to subclasses.
 */
package com.garvero.cedarbridge.rmwworkspace;

import com.garvero.cedarbridge.options.RMWOptions;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Repository;

public abstract class RMWWorkspace {
    
    /**
     * Package-private and null until assigned; rmwWorkspacePath has no setter, so only code in
     * this package can fill it.
     */
    String rmwpath = null;
    String rmwWorkspacePath = null;

    /**
     * @return the rmwpath
     */
    public String getRmwpath() {
        return rmwpath;
    }
    
    /**
     * @return the rmwWorkspacePath
     */
    public String getRmwWorkspacePath() {
        return rmwWorkspacePath;
    }
    
    public void setRmwpath(String _rmwpath) {
        rmwpath = _rmwpath;
    }
    
    public abstract void openWorkspace(String rncPath, String wkspName) throws RMWWorkspaceException;
    /**
     * Cleanup belongs in close; this adds nothing and passes on whatever close throws.
     */
    public void closeWorkspace() throws RMWWorkspaceException {
        close();
    }
	
	public abstract void openProject(String prjName) throws RMWWorkspaceException;
	public abstract void openLog() throws RMWWorkspaceException;
	
	public abstract Repository getRepository() throws RMWWorkspaceException;
    public abstract RMWOptions getWorkspaceOptions() throws RMWWorkspaceException;
    public abstract RMWOptions getProjectOptions() throws RMWWorkspaceException;
    public abstract RMWOptions getUserOptions() throws RMWWorkspaceException;
    public abstract String GetRescueName(Integer rValue) throws RMWWorkspaceException;
    
    public abstract int registerFile(String FileName, String description, String SourceType) throws RMWWorkspaceException;
    public abstract void runBackendMethod(String methodName, IRntObject obj) throws RMWWorkspaceException;
    
	public abstract void close() throws RMWWorkspaceException;
}
