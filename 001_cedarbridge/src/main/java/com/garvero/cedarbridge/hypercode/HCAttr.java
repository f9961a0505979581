/*
 * Abstract view of a hypercode attribute: its name, key and type as strings, each read able to
 * throw HCException, and Close to release it.
 */
package com.garvero.cedarbridge.hypercode;

/**
* Hypercode attribute class
*/
public abstract class HCAttr 
{
    
/**
* Default constructor  
*/
	public HCAttr() {  super();  }
	public abstract String getName ()
		throws HCException;
	 	
	public abstract String getKey ()
		throws HCException;
	
	public abstract String getAttrType ()
		throws HCException;
	
	public abstract void Close();
	
 }
