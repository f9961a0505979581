package com.garvero.cedarbridge.hypercode;

import com.garvero.cedarbridge.activex.hypercode.LegacyHCDatabase;
import com.garvero.cedarbridge.activex.hypercode.LegacyHCModel;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.rmwworkspace.RMWWorkspace;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

/**
* Engine which opens HC docs through the HCApi COM interface
*/
public class HCEngine 
{ 
	/**
	 * COM dispatch handle. It stays null if creation fails in the constructor, and the open calls
	 * create it again.
	 */
	private DispatchPtr hcEng = null;
	
	/**
	 * Eager singleton: it is built when the class loads, so the COM object is first requested on
	 * first use of HCEngine.
	 */
	private static final HCEngine engine = new HCEngine();	// only one instance created
	
	private HCEngine()
	{
		// A COM failure is swallowed here so class initialization does not fail. HCOpenDatabase
		// and HCOpenModel retry the creation.
		try
		{
			hcEng = new DispatchPtr("HCApi.HCEngine");
		}
		catch (COMException e)
		{
		}
	}

	public static HCEngine getHCEngine()
	{
		return engine;
	}
	
	/**
	 * opens a Hypercode database
	 * @param hypercodeMdb a filename of the target mdb
	 * @param modelName name of the corresponding hypercode model 
	 * @throws HCException in case COM exception happens
	 */
	public static HCDatabase HCOpenDatabase(String hypercodeMdb, String modelName) 
		throws HCException
	{
		try
		{
			// Retry the dispatch creation if the constructor could not make it.
			if (engine.hcEng == null)
				engine.hcEng = new DispatchPtr("HCApi.HCEngine");
			DispatchPtr db = (DispatchPtr)engine.hcEng.invoke("HCOpenDatabase", hypercodeMdb,  modelName);
			return new LegacyHCDatabase(db);
		}
		catch (COMException e)
		{
			throw new HCException(e);
		}
	}
	
	/**
	 * opens the Hypercode database of a repository object
	 * @param ws the Workspace
	 * @param program RepositoryObject to open
	 * @throws HCException in case the repository or COM fails
	 */
	public static HCDatabase HCOpenDatabase(RMWWorkspace ws, IRntObject program) throws HCException
	{
		try {
			// Joins the workspace path and the Hypercode attribute with no separator, so the
			// workspace path must end with one, e.g. C:\ws\ + prog.hc. The model name is the
			// program's entity name.
			return HCOpenDatabase(ws.getRmwWorkspacePath() + program.getStringAttr("Hypercode"), program.getEntity().getName());
		} catch (RepositoryException e) {
			throw new HCException(e); }
	}

	/**
	 * @param modelName name of the model to open
	 * @throws HCException in case COM exception happens
	 */
	public static HCModel HCOpenModel(String modelName)
		throws HCException
	{
		try
		{
			if (engine.hcEng == null)
				engine.hcEng = new DispatchPtr("HCApi.HCEngine");
			DispatchPtr mdl = (DispatchPtr)engine.hcEng.invoke("HCOpenModel", modelName);
			return new LegacyHCModel (mdl);
		}
		catch (COMException e)
		{
			throw new HCException(e);
		}

	}

	/**
	 * close the low-level COM interface
	 * doesn't throw any exception
	 */
	public static void Close()
	{
		// Does nothing when no dispatch was ever created.
		if (engine.hcEng != null)
			engine.hcEng.close();
	}

}
