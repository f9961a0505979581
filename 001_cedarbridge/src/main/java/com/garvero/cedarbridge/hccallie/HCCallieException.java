package com.garvero.cedarbridge.hccallie;

/**
* Class HCCallieException 
*/
public class HCCallieException  extends com.garvero.cedarbridge.LegacyException
{

	/**
	* Constructor with a parameter - a description of an exception.
	* @param description
	*/
	public HCCallieException(String description)
	{
		super(description);
	}

	/**
	 * Keeps the cause together with the message; the one-argument form passes only the cause.
	 */
	public HCCallieException(String descr, Throwable _ex)
	{
		super(descr, _ex);
	}

	public HCCallieException(Throwable _ex)
	{
		super(_ex);
	}

};
