package com.garvero.cedarbridge.hypercode;

/**
* Class HCException 
*/
public class HCException extends com.garvero.cedarbridge.LegacyException
{

	/**
	* Constructor with a parameter - a description of an exception.
	*/
	public HCException(String description)
	{
		// Every constructor forwards unchanged to LegacyException.
		super(description);
	}

	public HCException(String descr, Throwable _ex)
	{
		super(descr, _ex);
	}

	public HCException(Throwable _ex)
	{
		super(_ex);
	}

};
