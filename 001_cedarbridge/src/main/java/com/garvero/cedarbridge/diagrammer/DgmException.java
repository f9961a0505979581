/*
 * Checked exception for diagrammer failures; each constructor passes a message, a cause, or both
 * straight to LegacyException.
 */
package com.garvero.cedarbridge.diagrammer;

/**
* Class DgmException 
*/
public class DgmException extends com.garvero.cedarbridge.LegacyException
{

	/**
	* Constructor with a parameter
	*/
	public DgmException(String description)
	{
		super(description);
	}

	public DgmException(String descr, Throwable _ex)
	{
		super(descr, _ex);
	}

	public DgmException(Throwable _ex)
	{
		super(_ex);
	}


};
