/*
 * Holds a single manager, created when the class loads, that wraps the COM object
 * DiaLogic.OptionManager and returns LegacyRMWOptions wrappers for option files.
 */
package com.garvero.cedarbridge.options;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.activex.options.LegacyRMWOptions;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class RMWOptionsManager {
	private static final RMWOptionsManager fManager = new RMWOptionsManager();

	DispatchPtr mngr = null;

	private RMWOptionsManager() {
		try {
			// A COM failure is swallowed and leaves mngr null, so getOptions reports it on first
			// use.
			mngr = new DispatchPtr("DiaLogic.OptionManager");
		} catch(COMException e) {
		}
	}

	public static RMWOptionsManager getOptionsManager() {
		return fManager;
	}

	public RMWOptions getOptions(String fileName) throws LegacyException {
		try {
			if(mngr == null) {
				throw new LegacyException("Option manager is not initialized");
			}

			return new LegacyRMWOptions((DispatchPtr)mngr.invoke("GetOptions", fileName, fileName));
		} catch(COMException e) {
			throw new LegacyException(e);
		}
	}

	public void Close() {
		if(mngr != null) {
			mngr.close();
			// Clearing the pointer makes a repeat Close do nothing.
			mngr = null;
		}
	}
}
