package com.garvero.cedarbridge.dataflow;

/**
* Class DFException extends LegacyException 
*/
public class DFException extends com.garvero.cedarbridge.LegacyException 
{

	/**
	* Constructor with a parameter - a description of an exception.
	* @param description
	*/ 
	public DFException(String description)
	{
		// Every constructor forwards unchanged to LegacyException.
		super(description);
	}

	/**
	 * Keeps the cause together with the message.
	 */
	public DFException(String descr, Throwable _ex)
	{
		super(descr, _ex);
	}
	public DFException(Throwable _ex)
	{
		super(_ex);
	}

}
