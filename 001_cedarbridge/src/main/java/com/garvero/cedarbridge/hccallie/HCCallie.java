/*
 * Declares a diagram producer for hypercode objects. getDiagram returns a File for an HCObject,
 * setMode takes an int level, and Close releases the producer. Each of these reports errors as
 * HCCallieException.
 */
package com.garvero.cedarbridge.hccallie;

import com.garvero.cedarbridge.hypercode.HCObject;

import java.io.File;

/**
* Class HCCallie 
*/

public abstract class HCCallie 
{

	/**
	 * The codes run from 0 to 8 without gaps or repeats, so a new code needs a fresh value.
	 */
	public static final int ISEMPTY = 0;
	public static final int GRAPH = 1;	 
	public static final int SUBGRAPH = 2;
	public static final int SUBTREE =3;
	public static final int CALLEE = 4;
	public static final int CALLER = 5;
	public static final int ctPerform = 6;
	public static final int ctGoto = 7;
	public static final int ctFollows = 8;
		
	
	public HCCallie()
	{
	}
	
	public abstract File getDiagram(HCObject hco) throws HCCallieException;
	
	/**
	 @param level  - integer parameter
	*/
	public abstract void setMode(int level) throws HCCallieException;
	
	public abstract void Close() throws HCCallieException;
	

}
