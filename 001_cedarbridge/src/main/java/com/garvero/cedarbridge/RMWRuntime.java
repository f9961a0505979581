/*
 * Keeps one open legacy workspace in a static field shared by every caller, so only one is open at
 * a time. Opening reuses it when project path and name match ignoring case, and otherwise closes
 * it first; Init and Close wrap COM setup for the calling thread.
 */
package com.garvero.cedarbridge;

import com.garvero.cedarbridge.activex.rmwworkspace.LegacyRMWWorkspace;
import com.garvero.cedarbridge.rmwworkspace.RMWWorkspace;
import com.garvero.cedarbridge.rmwworkspace.RMWWorkspaceException;
import com.garvero.cedarbridge.util.RCommonServ;

import org.jawin.win32.Ole32;

public class RMWRuntime {

	private static LegacyRMWWorkspace rmwws = null;
	
	public static void Init() throws Exception {
		Ole32.CoInitialize();
	}
	
	public static void Close() throws Exception{
		Ole32.CoUninitialize();
	}
	
	public static RMWWorkspace openRMWWorkspace(String rwpPath) throws RMWWorkspaceException{
		String wName = "";
		String wPath = "";
		// examine rwp name for workspace name and path
		for(int i = rwpPath.length()-1; i>=0; i--) {
			// Collects characters from the end up to the first slash or backslash, e.g.
			// C:/ws/Demo.rwp gives wName Demo.rwp and wPath C:/ws; with no separator, wPath stays
			// empty.
			if (rwpPath.charAt(i) != '\\' && rwpPath.charAt(i) != '/') wName =  rwpPath.charAt(i) + wName;
			else {
				wPath = rwpPath.substring(0,i);
				break;
			}
		}
		int indx = wName.lastIndexOf('.');
		// Drops only the last extension, so Demo.rwp becomes Demo.
		if (indx != -1) wName = wName.substring(0,indx);
		// open workspace
		return openRMWWorkspace(RCommonServ.GetRescueDir(),wPath,wName);
	}
	
	// _fname - rescue workspace name
	public static RMWWorkspace openRMWWorkspace(String rmwpath, String _sProjectPath, String _fname) throws RMWWorkspaceException{
		// return already open RMWWorkspace from cache
		if (rmwws != null && rmwws.getProjectPath().equalsIgnoreCase(_sProjectPath) && rmwws.getFname().equalsIgnoreCase(_fname)) 
			return rmwws;
		// open new RMWWorkspace
		// close previously open RMW workspace
		if (rmwws != null) {
			rmwws.getRepository().Close();
			rmwws.closeWorkspace();
		}
		rmwws = new LegacyRMWWorkspace(rmwpath);
		rmwws.openWorkspace(_sProjectPath, _fname);
		rmwws.openProject(_fname);
		rmwws.openLog();
		return rmwws;
	}

	// close workspace
	public static void closeRMWWorkspace() {
		try {
			if (rmwws != null) {
				// release Repository
				rmwws.getRepository().Close();
				// release workspace
				rmwws.closeWorkspace();
				// Cleared only after both closes succeed; a failure is swallowed and leaves the
				// cached workspace set.
				rmwws = null;
			}
		} catch (RMWWorkspaceException e) {
			
		}	
	}
}
