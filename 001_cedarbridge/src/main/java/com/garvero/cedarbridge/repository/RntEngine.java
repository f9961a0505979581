/*
 * Process-wide singleton over the COM engine "RntApi.RntEngine", reached through Jawin.
 * openRepository initialises a database and wraps the engine's RntRep property in a
 * LegacyRepository, then puts back whatever RntRep held before. setRepository switches RntRep and
 * keeps the previous value in oldRep until resetRepository restores it. getERDModel loads the
 * model XML once into a static cache.
 */
package com.garvero.cedarbridge.repository;

import com.garvero.cedarbridge.activex.repository.LegacyRepository;
import com.garvero.cedarbridge.activex.repository.erd.LegacyERDModel;
import com.garvero.cedarbridge.repository.erd.ERDModel;
import com.garvero.cedarbridge.util.RCommonServ;

import java.io.File;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

//=============================================================
public class RntEngine {
	//=============================================================

	//--- singleton implementation
	private static final RntEngine engine = new RntEngine();

	public static RntEngine getRntEngine() {
		return engine;
	}

	// private constructor
	private RntEngine() {
		// A COM failure is swallowed and leaves rntEng null, so every later call except Close
		// throws "not initialized".
		try {
			rntEng = new DispatchPtr("RntApi.RntEngine");
		} catch (COMException _ex) {
			;
		}
	}

	//---------------
	private static ERDModel erdModel = null;
	DispatchPtr rntEng = null;
	DispatchPtr oldRep = null;

	/**
	 * opens repository database
	 * 
	 * @param dbpath
	 *            path prefix to which "Rescue.mdb" is appended
	 */
	public Repository openRepository(String dbpath) throws RepositoryException {
		Repository rep = null;
		try {			
			if (rntEng == null)
				throw new RepositoryException("RntEngine is not initialized");

			// The current selection is saved because RntInit replaces RntRep.
			oldRep = (DispatchPtr) rntEng.get("RntRep");

			// The file name is appended with no separator, so dbpath must end in one; for example,
			// "C:\data\" gives "C:\data\Rescue.mdb".
			rntEng.invoke("RntInit", dbpath + "Rescue.mdb", "Rescue NT", "",
					new Integer(0));
			rep = new LegacyRepository((DispatchPtr) rntEng.get("RntRep"));

			// getUnknown() != 0 means the saved pointer holds a live interface. Putting it back
			// means opening a repository does not change the current selection.
			if (oldRep != null && oldRep.getUnknown() != 0)
				rntEng.put("RntRep", oldRep);
			oldRep = null;
			
			
		} catch (COMException _ex) {
			// The same restore is tried on failure; if it also fails, oldRep is just cleared so
			// the original error is still reported.
			try {
				if (oldRep != null && oldRep.getUnknown() != 0)
					rntEng.put("RntRep", oldRep);
				oldRep = null;
			} catch (COMException _ex1) {
				oldRep = null;
			}
			throw new RepositoryException(_ex);
		}
		return rep;
	}

	public void setRepository(Repository rep) throws RepositoryException {
		try {
			if (rntEng == null)
				throw new RepositoryException("RntEngine is not initialized");

			// Unlike openRepository, oldRep is kept after the switch so resetRepository can undo
			// it. A Repository that is not a LegacyRepository leaves the selection unchanged.
			oldRep = (DispatchPtr) rntEng.get("RntRep");

			if (rep instanceof LegacyRepository) {
				rntEng.put("RntRep", ((LegacyRepository) rep).getDispatchPtr());
			}			
		} catch (COMException _ex) {
			try {
				if (oldRep != null && oldRep.getUnknown() != 0)
					rntEng.put("RntRep", oldRep);
				oldRep = null;
			} catch (COMException _ex1) {
				oldRep = null;
			}
			throw new RepositoryException(_ex);
		}
	}

	/**
	 * check whether repository rep is equal to current selected
	 * 
	 * @param rep
	 *            repository to compare by database name
	 * @return true if rep is current selected
	 */
	public boolean isCurrentRepository(Repository rep)
			throws RepositoryException {
		try {
			if (rntEng == null) {
				throw new RepositoryException("RntEngine is not initialized");
			}

			DispatchPtr curRep = (DispatchPtr) rntEng.get("RntRep");
			try {
				// Repositories match by database name. The finally block releases curRep on both
				// return paths.
				if (curRep != null && curRep.getUnknown() != 0
						&& rep.getDBName().equals(curRep.get("DBName")))
					return true;
				else
					return false;
			} finally {
				if (curRep != null)
					curRep.close();
			}

		} catch (COMException _ex) {
			throw new RepositoryException(_ex);
		}
	}

	public void resetRepository() throws RepositoryException {
		try {
			if (rntEng == null)
				throw new RepositoryException("RntEngine is not initialized");
			// Without an earlier setRepository, oldRep is null and nothing changes.
			if (oldRep != null && oldRep.getUnknown() != 0)
				rntEng.put("RntRep", oldRep);
			oldRep = null;			
		} catch (COMException _ex) {
			try {
				if (oldRep != null && oldRep.getUnknown() != 0)
					rntEng.put("RntRep", oldRep);
				oldRep = null;
			} catch (COMException _ex1) {
				oldRep = null;
			}
			throw new RepositoryException(_ex);
		}
	}

	/**
	 * provides information on physical ERD model
	 * 
	 * @return ERD model
	 */
	public ERDModel getERDModel() throws RepositoryException {
		// The cache is static and filled only after a successful load; a failure leaves it null,
		// so the next call retries.
		if (erdModel != null) {
			return erdModel;
		}

		try {
			ERDModel model = new LegacyERDModel(new DispatchPtr("RntApi.TTERDModel"));
			// The resulting path is <Rescue dir>/Model/Repository/Repstry.xml, using the platform
			// separator.
			String name = RCommonServ.GetRescueDir() + File.separator
					+ "Model" + File.separator + "Repository" + File.separator + "Repstry.xml";
			model.LoadXMLFile(name);
			erdModel = model;
			return erdModel;
		} catch (COMException _ex) {
			throw new RepositoryException(_ex);
		}
	}

	/**
	 * releases the underlying COM engine object
	 */
	public void Close() {
		// The private constructor runs only once, so after Close the singleton stays unusable and
		// each later call throws "not initialized".
		if (rntEng != null) {
			rntEng.close();
			rntEng = null;
		}
	}
}
