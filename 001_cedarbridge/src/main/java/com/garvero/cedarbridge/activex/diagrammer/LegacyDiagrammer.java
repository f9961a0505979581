/*
 * Reads the scope list from a COM diagram engine and returns it as a map from scope name to
 * caption. The constructor creates the engine once. LoadScopes passes it a legacy workspace's
 * dispatch pointer, walks the child nodes of the returned SCOPELIST, and releases each COM handle
 * it opened.
 */
package com.garvero.cedarbridge.activex.diagrammer;

import com.garvero.cedarbridge.activex.rmwworkspace.LegacyRMWWorkspace;
import com.garvero.cedarbridge.diagrammer.DgmException;
import com.garvero.cedarbridge.diagrammer.Diagrammer;
import com.garvero.cedarbridge.rmwworkspace.RMWWorkspace;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyDiagrammer extends Diagrammer {
	private DispatchPtr dp = null;
	private DispatchPtr xmlLoader = null;
	
	public LegacyDiagrammer() throws DgmException {
		try {
			dp = new DispatchPtr("Diagrammer.DgmEngine");
	  	  	} catch (COMException e) {
	  	  	throw new DgmException(e);
	  	}
	}
	
	/**
	 * Only LegacyRMWWorkspace is accepted, because the engine needs its raw dispatch pointer. The
	 * TreeMap sorts entries by name, and a repeated NAME keeps the later caption.
	 */
	public Map LoadScopes(RMWWorkspace ws) throws DgmException {
		SortedMap map = new TreeMap();
		if (!(ws instanceof LegacyRMWWorkspace))
			throw new DgmException("Workspace is not LegacyRWWorkspace");
	  	try {
	  		LegacyRMWWorkspace lws = (LegacyRMWWorkspace)ws;
	  		DispatchPtr dpScopes = null, scopesRoot = null, xn = null;
	  		try {
	  		dpScopes = (DispatchPtr)dp.invoke("LoadScopes", lws.getDispatchPtr());
		    scopesRoot = (DispatchPtr)dpScopes.invoke("selectSingleNode", "//SCOPELIST");
		    for (	xn = (DispatchPtr)scopesRoot.get("firstChild"); 
    		   		xn.getUnknown() != 0; 
    		    	xn = nextSibling(xn) ) {
		    		String name = (String)xn.get("getAttribute","NAME");
		    		String caption = (String)xn.get("getAttribute","CAPTION");
		    		map.put(name,caption);
		    }
	  		} finally {
	  			// After a full walk, xn holds the zero pointer that ended the loop, and release
	  			// skips it. After an exception, xn holds the node being read, and release closes
	  			// it.
	  			release(xn);
	  			release(scopesRoot);
	  			release(dpScopes);
	  		}
        } catch (COMException e) {
            throw new DgmException(e);
        }
        return map;
    }

	/**
	 * Closes the current node once its sibling is fetched, so only one node handle is open at a
	 * time.
	 */
	private static DispatchPtr nextSibling(DispatchPtr xn) throws COMException {
		DispatchPtr next = (DispatchPtr)xn.get("nextSibling");
		xn.close();
		return next;
	}

	private static void release(DispatchPtr p) throws COMException {
		if (p != null && p.getUnknown() != 0)
			p.close();
	}
}
