/*
 * Drives a COM workspace object. The constructor creates it and loads global and user option sets
 * into it; openWorkspace or openProject then load content, and the other methods read sub-objects
 * or call COM helpers against it. Every COM failure surfaces as RMWWorkspaceException. projectPath
 * and fname are set only after a successful open, and equality and hashing depend on projectPath
 * alone, ignoring case. close, or the finalizer if close was never called, ends the COM workspace.
 */
package com.garvero.cedarbridge.activex.rmwworkspace;

import com.garvero.cedarbridge.activex.options.LegacyRMWOptions;
import com.garvero.cedarbridge.activex.repository.LegacyRepository;
import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.options.RMWOptions;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.rmwworkspace.RMWWorkspace;
import com.garvero.cedarbridge.rmwworkspace.RMWWorkspaceException;

import java.io.File;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyRMWWorkspace extends RMWWorkspace {

	private DispatchPtr ws = null;

	public DispatchPtr getDispatchPtr() {
		return ws;
	}

	/**
	 * Kept as passed to openWorkspace, not made absolute, and compared case-insensitively by
	 * equals.
	 */
	String projectPath = null;

	public String getProjectPath() {
		return projectPath;
	}

	void setProjectPath(String _projectPath) {
		projectPath = _projectPath;
	}

	String fname = null;

	public String getFname() {
		return fname;
	}

	void setFname(String _fname) {
		fname = _fname;
	}

	/**
	 * Only valid after openWorkspace has set both parts; new File(null) throws. With projectPath
	 * "proj" and fname "ws" the result is the absolute path of "proj" followed by "/ws/", always
	 * ending in a separator.
	 */
	public String getRmwWorkspacePath() {
		return new File(projectPath).getAbsolutePath() + File.separator + fname + File.separator;
	}

	/**
	 * Creates the workspace COM object and loads its global and user options.
	 * 
	 * @param _rmwpath -
	 *            the workspace path
	 * @throws RMWWorkspaceException
	 */
	public LegacyRMWWorkspace(String _rmwpath) throws RMWWorkspaceException {

		setRmwpath(_rmwpath);

		// Both parts start null, so getRmwWorkspacePath cannot be used before an open call
		// succeeds.
		setProjectPath(null);
		setFname(null);

		DispatchPtr optionmanager = null;
		DispatchPtr globaloptions = null;
		DispatchPtr useroptions = null;

		try {

			ws = new DispatchPtr("RWWorkSpaceAPI.RWWorkSpace");

			optionmanager = new DispatchPtr("DiaLogic.OptionManager");

			// The directory returned for index 1 holds both the global options file and the main
			// data file opened below.
			String dataOptionsDir = (String) ws.invoke("GetRescueName", 1);
			
			// load global options 
			globaloptions = (DispatchPtr) optionmanager.invoke(
					"GetOptions", "OptionsGlobal",dataOptionsDir + File.separator + "Options.Global.xml");

					globaloptions.put("DefaultOptionFile", dataOptionsDir
					+ File.separator + "Options.Global.xml");
					ws.put("GlobalOptions", globaloptions);
					
					// Each option set is closed and nulled right after being handed to the
					// workspace, so the catch block does not close it a second time.
					globaloptions.close();
					globaloptions = null;
					
					// init methods
					DispatchPtr rwwsmethods = (DispatchPtr) ws.get("Methods");

					rwwsmethods.invoke("Init", dataOptionsDir + File.separator
					+ "MainData.mdb");
					rwwsmethods.close();

					// load user options
					String usrOptionsDir = (String) ws.invoke("GetRescueName", 9);
					
					useroptions = (DispatchPtr) optionmanager.invoke(
							"GetOptions", "OptionsUser",usrOptionsDir + File.separator + "Options.User.xml");

					useroptions.put("DefaultOptionFile", usrOptionsDir
							+ File.separator + "Options.User.xml");

					ws.put("UserOptions", useroptions);
					
					useroptions.close();
					useroptions = null;
					
			
		optionmanager.close();

		} catch (Exception exc) {
			// Pointers still held when a step fails are released before the error is rethrown;
			// closeQuietly keeps a failing close from hiding the original exception.
			closeQuietly(globaloptions);
			closeQuietly(useroptions);
			closeQuietly(optionmanager);
			throw new RMWWorkspaceException(exc);
		}

	}

	private static void closeQuietly(DispatchPtr p) {
		try {
			if (p != null)
				p.close();
		} catch (Exception e) {
		}
	}

	@Override
	public void openWorkspace(String _sProjectPath, String _fname)
			throws RMWWorkspaceException {
		try {
			// COM receives the absolute form of the path. The fields are updated only after the
			// call succeeds, so a failed open leaves the previous values.
			ws.invoke("OpenWorkspace",(new File(_sProjectPath)).getAbsolutePath(), _fname);
		} catch (COMException exc) {
			throw new RMWWorkspaceException(exc);
		}
		setProjectPath(_sProjectPath);
		setFname(_fname);
	}
	
	public String GetRescueName(Integer Ind)
	throws RMWWorkspaceException 
	{
		String res="";
		try 
		{
			res = (String)ws.invokeN(
					"GetRescueName",
					new Object[]
					{
							Ind
					});
		} catch (COMException exc) {
			throw new RMWWorkspaceException(exc);
		}
		return res;
	}

	@Override
	public void openProject(String _fname)
			throws RMWWorkspaceException {

		try {

			ws.invoke("OpenProject", _fname);

		} catch (COMException exc) {
			throw new RMWWorkspaceException(exc);
		}
		// Only the name changes; projectPath keeps whatever openWorkspace last stored.
		setFname(_fname);

	}

	/**
	 * This function will open the log for the workspace.
	 * 
	 * @throws RMWWorkspaceException
	 */
	@Override
	public void openLog() throws RMWWorkspaceException {
		try {

			DispatchPtr rwwslog = (DispatchPtr) ws.get("Log");
			rwwslog.invoke("OpenDB", ws);
			rwwslog.close();

		} catch (COMException exc) {
			throw new RMWWorkspaceException(exc);
		}
	}

	@Override
	public Repository getRepository() throws RMWWorkspaceException {

		try {
			DispatchPtr repository = (DispatchPtr) ws.get("Repository");
			return new LegacyRepository(repository);
		} catch (COMException exc) {
			throw new RMWWorkspaceException(exc);
		}

	}

	@Override
	public int registerFile(String entityname, String objname,
			String filepath) throws RMWWorkspaceException {

		try {

			DispatchPtr dpmethods = (DispatchPtr) ws.get("Methods");
			// The registration helper is found indirectly. Its ProgID is read from the
			// "Registration" entry of the workspace's Methods collection, and a fresh COM object
			// is created from it for this one call.
			DispatchPtr dpmethoddesc = (DispatchPtr) dpmethods.get("Item",
					"Registration");
			String activexidmethod = (String) dpmethoddesc.get("ProgID");
			DispatchPtr dpmethod = new DispatchPtr(activexidmethod);

			Integer result = (Integer) dpmethod.invokeN("RegisterEx",
					new Object[] { ws, entityname, objname, filepath,
							new Boolean(true) });

			dpmethod.close();
			dpmethoddesc.close();
			dpmethods.close();
			return result.intValue();

		} catch (COMException exc) {
			throw new RMWWorkspaceException(exc);
		}

	};

	@Override
	public void runBackendMethod(String method, IRntObject object)
			throws RMWWorkspaceException {

		try {
			// The executor is created per call and closed in the finally block even when Run
			// fails. A RepositoryException from reading the object ID is wrapped just like a COM
			// one.
			DispatchPtr be = new DispatchPtr("BackExecutor.Verification");
			try {
				be.invoke("Run", ws, method, object.getObjectID());
			} finally {
				be.close();
			}
		} catch (COMException exc) {
			throw new RMWWorkspaceException(exc);
		} catch (RepositoryException exc) {
			throw new RMWWorkspaceException(exc);
		}

	};

	@Override
	public void close() throws RMWWorkspaceException {
		try {
			// ws is nulled only when both calls succeed. Once it is null, the instance must not be
			// used again.
			ws.invoke("CloseWorkspace");
			ws.close();
		} catch (COMException exc) {
			throw new RMWWorkspaceException(exc);
		}
		ws = null;
	}

	public boolean equals(Object obj) {
		if (obj instanceof LegacyRMWWorkspace) {
			// Another workspace matches only when its projectPath equals this one's, ignoring
			// case; objects of other types fall back to the superclass equals.
			if (projectPath != null)
				return projectPath.equalsIgnoreCase(((LegacyRMWWorkspace) obj)
						.getProjectPath());
			return false;
		} else
			return super.equals(obj);
	}

	public int hashCode() {
		if (projectPath == null)
			return 0;
		int h = 0;
		for (int i = 0; i < projectPath.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(projectPath.charAt(i)));
		return h;
	}

	
	/* (non-Javadoc)
	 * @see com.garvero.cedarbridge.rmwworkspace.RMWWorkspace#getWorkspaceOptions()
	 */
	@Override
	public RMWOptions getWorkspaceOptions() throws RMWWorkspaceException
	{
		try
		{
			// Each call wraps the current COM property in a new LegacyRMWOptions; the project and
			// user variants below do the same with their own properties.
			DispatchPtr opt = (DispatchPtr)ws.get("WorkspaceOptions");
			return new LegacyRMWOptions(opt);
		}
		catch (COMException exc)
		{
			throw new RMWWorkspaceException(exc);
		}
	}

	
	/* (non-Javadoc)
	 * @see com.garvero.cedarbridge.rmwworkspace.RMWWorkspace#getProjectOptions()
	 */
	@Override
	public RMWOptions getProjectOptions() throws RMWWorkspaceException
	{
		try
		{
			DispatchPtr opt = (DispatchPtr)ws.get("ProjectOptions");
			return new LegacyRMWOptions(opt);
		}
		catch (COMException exc)
		{
			throw new RMWWorkspaceException(exc);
		}
	}

	
	/* (non-Javadoc)
	 * @see com.garvero.cedarbridge.rmwworkspace.RMWWorkspace#getUserOptions()
	 */
	@Override
	public RMWOptions getUserOptions() throws RMWWorkspaceException
	{
		try
		{
			DispatchPtr opt = (DispatchPtr)ws.get("UserOptions");
			return new LegacyRMWOptions(opt);
		}
		catch (COMException exc)
		{
			throw new RMWWorkspaceException(exc);
		}
	}

	
	public void finalize(){
		// Runs CloseWorkspace and the release on the SWT display thread, blocking until they
		// finish and ignoring a COM failure of the close call. Once close has set ws to null, this
		// does nothing.
		RMWReleaseMemory.CloseWorkspace(ws);
	}


}
