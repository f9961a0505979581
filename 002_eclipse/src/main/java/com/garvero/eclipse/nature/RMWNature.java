/*
 * Holds the RMW settings of one project: the constructor reads the stored workspace file path and
 * project name through the given provider and splits the path into folder and base name. From
 * these it builds file-system paths to the repository and to the workspace, project and user
 * options files, opening each on first use and caching it in a field. getIRntObject and
 * getProjectFile map between project files and repository objects, each setting this nature's
 * repository on the shared RntEngine for the lookup and resetting it in finally. Instances are
 * equal when their workspace names match, ignoring case.
 */
package com.garvero.eclipse.nature;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.RMWRuntime;
import com.garvero.cedarbridge.options.RMWOptions;
import com.garvero.cedarbridge.options.RMWOptionsManager;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RntEngine;
import com.garvero.cedarbridge.rmwworkspace.RMWWorkspace;
import com.garvero.cedarbridge.rmwworkspace.RMWWorkspaceException;
import com.garvero.cedarbridge.util.RCommonServ;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.model.IProjectInfoProvider;

import java.io.File;

public class RMWNature implements Comparable {
	
	private String projectpath 	  = null;
	private String rmwProjectName = null;
	private String rwpname = null; 
	
	private Object project = null;
	private Repository rmwRep = null;
	
	private RMWOptions wsOptions   = null;
	private RMWOptions prjOptions  = null;
	/**
	 * Static, so one user options object is shared by every instance once it has loaded
	 * successfully.
	 */
	private static RMWOptions userOptions  = null;
	
	private IProjectInfoProvider provider = null;
	
	public RMWNature(Object _project, IProjectInfoProvider _provider){
		project = _project;
		provider = _provider;
		initProject();
	}
	
	public String getRMWWorkspacePath() {
		return projectpath;
	}

	private void setRMWWorkspacePath( String _projectpath) {
		RMWNature.this.projectpath=_projectpath;
	}

	
	public String getRMWWorkspaceName() {
		return rwpname;
	}
	
	private void setRMWWorkspaceName(String _rwpname) {
		RMWNature.this.rwpname=_rwpname;
	}
	
	public String getrmwProjectName() {		
		return rmwProjectName;
	}
	
	public void setrmwProjectName(String _projectname) {
		RMWNature.this.rmwProjectName = _projectname ;
	}


	/**
	 * If the provider throws, the path is empty, which gives an empty workspace name and a null
	 * workspace path.
	 */
	private void initProject() {
		String sProjectPath="";
		try {
			sProjectPath=provider.getProperty(project,"RMWWorkspacePath");
			setrmwProjectName( provider.getProperty(project,"RMWProjectName") );
		} catch (Exception e) {
			sProjectPath="";
		}
		// Splits the stored file path into its folder and its base name, so "C:\ws\demo.x" gives
		// workspace path "C:\ws" and workspace name "demo". A file name without a dot is used
		// whole as the workspace name.
		File f = new File(sProjectPath);
		String fnameext=f.getName();
		int dot=fnameext.lastIndexOf('.');
		String fname=dot<0 ? fnameext : fnameext.substring(0,dot);
		String wspath=f.getParent();
		setRMWWorkspacePath(wspath);
		setRMWWorkspaceName(fname);
	}
	
	public Object getProject(){
		return project;
	}
	
	public IProjectInfoProvider getProvider(){
		return provider;
	}
	
	public Repository getRepository() {		
		if(rmwRep!=null)return rmwRep;
		try{
			// Builds <workspace path>/<workspace name>/ with a trailing separator, e.g. "C:\ws"
			// and "demo" give "C:\ws\demo\"; a failed open is logged and not cached, so the next
			// call tries again.
			rmwRep = RntEngine.getRntEngine().openRepository(new StringBuffer(String.valueOf(getRMWWorkspacePath())).append(File.separator).append(
							this.getRMWWorkspaceName()).append(File.separator).toString());

			return rmwRep;
		}
		catch(LegacyException ex){
			rmwRep = null;
			RMWEclipsePlugin.log(ex);
			return null;
		}			
	}


	public RMWOptions getWSOptions() {
		if(wsOptions!=null)return wsOptions;
		try{
			wsOptions = RMWOptionsManager.getOptionsManager().getOptions(
					new StringBuffer(String.valueOf(getRMWWorkspacePath())).append(File.separator).append(
							this.getRMWWorkspaceName()).append(File.separator).append("Options.WorkSpace.xml").toString());	
			return wsOptions;
		}
		catch(LegacyException ex){
			wsOptions =null;
			RMWEclipsePlugin.log(ex);
		}
		return null;
	}

	public RMWOptions getPrjOptions() {	
		if(prjOptions !=null)return prjOptions ;
		try{
			// The file is <path>/<name>/Projects/<project name>/Options.Project.xml; once cached,
			// later setrmwProjectName calls do not change what is returned.
			prjOptions =  RMWOptionsManager.getOptionsManager().getOptions(
					new StringBuffer(String.valueOf(getRMWWorkspacePath())).append(File.separator).append(
							getRMWWorkspaceName()).append(File.separator + "Projects" + File.separator).append(
									getrmwProjectName()).append(File.separator).append("Options.Project.xml").toString());
			return prjOptions;
		}
		catch(LegacyException ex){
			prjOptions = null;
			RMWEclipsePlugin.log(ex);
			return null; 
		}
	}
	
	public RMWOptions getUserOptions() {	
		if(userOptions !=null)return userOptions ;

		try{
			userOptions =  RMWOptionsManager.getOptionsManager().getOptions(
					new StringBuffer(String.valueOf(RCommonServ.GetUserOptionsDir())).append(File.separator).append(
					"Options.User.xml").toString());
			return userOptions;
		}
		catch(LegacyException ex){
			userOptions = null;
			RMWEclipsePlugin.log(ex);
			return null; 
		}
	}
	public RMWWorkspace getRMWWorkspace() throws RMWWorkspaceException{
		try{
			// Not cached: each call opens the workspace again; a failure is logged and then
			// rethrown.
			String rmwpath   = RMWEclipsePlugin.getDefault().getRMWPath();
			return RMWRuntime.openRMWWorkspace(rmwpath, 
					 getRMWWorkspacePath(),this.getRMWWorkspaceName());
		}
		catch(RMWWorkspaceException ex){
			RMWEclipsePlugin.log(ex);
			throw ex;
		}
	}
	
	public IRntObject getIRntObject(Object file) throws LegacyException{
		Repository rep = getRepository();
		// A repository that failed to open becomes an exception naming the workspace instead of a
		// null result.
		if (rep == null)
			throw new LegacyException("The repository of workspace " + getRMWWorkspaceName() + " could not be opened");
		IProjectInfoProvider provider = getProvider();
		try{
			// The engine is a shared singleton, so the repository is set only for this lookup and
			// reset in finally, even when FindObject throws. The object type comes from the file
			// extension, and the lookup key is the resource name.
			RntEngine.getRntEngine().setRepository(rep);
			String type = RMWUtil.getObjectType(provider.getFileExtension(file));
			return rep.FindObject(type,provider.getResourceName(file));
		}catch(LegacyException ex){
			throw ex;
		}
		finally{
			RntEngine.getRntEngine().resetRepository();
		}
		
	}
	
	public Object getProjectFile(IRntObject obj) throws LegacyException{
		Repository rep = getRepository();
		IProjectInfoProvider provider = getProvider();
		try{
			RntEngine.getRntEngine().setRepository(rep);
			// The object's OriginalSource attribute is turned into a path relative to this
			// project, and the provider returns the file handle at that path.
			Object targetFile = provider.getFile(this.getProject(),
				RMWUtil.getRelativePath(this.getProject(),obj.getStringAttr("OriginalSource")));
			return targetFile;
			
		}catch(LegacyException ex){
			throw ex;
		}
		finally{
			RntEngine.getRntEngine().resetRepository();
		}
	}

	public boolean equals(Object obj) {
		if(obj instanceof RMWNature){
			RMWNature rn = ((RMWNature)obj);
			// The result is false when either workspace name is null; other objects fall back to
			// Object.equals.
			if (RMWNature.this.rwpname != null)
				if(rn.rwpname != null)
					if (RMWNature.this.rwpname.equalsIgnoreCase(rn.rwpname))
						return true;
					else
						return false;
				else
					return false;
			else
				return false; 
		}
		return super.equals(obj);
	}

	public int hashCode() {
		if (rwpname == null) return 0;
		int h = 0;
		for (int i = 0; i < rwpname.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(rwpname.charAt(i)));
		return h;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object obj) {
		if((obj instanceof RMWNature) && (RMWNature.this.rwpname != null) && (((RMWNature)obj).rwpname !=null) ){
			// Compares case-sensitively with the argument first, so sorting puts names in
			// descending order: this "a" against "b" gives a positive result. A null name on
			// either side gives 0.
			return ((RMWNature)obj).rwpname.compareTo(RMWNature.this.rwpname);
		}
		return 0;
	}
	
}
