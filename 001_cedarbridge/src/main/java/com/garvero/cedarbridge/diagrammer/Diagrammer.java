package com.garvero.cedarbridge.diagrammer;

import com.garvero.cedarbridge.rmwworkspace.RMWWorkspace;

import java.util.Map;

/**
* Class Diagrammer 
*/
public abstract class Diagrammer 
{

	
/**
* Default constructor 
*/
	public Diagrammer() { super(); }
	/**
	* loads the scopes of the given workspace
	*/
	public abstract Map LoadScopes(RMWWorkspace ws) throws DgmException;
}
