/*
 * Abstract view of a hypercode file, giving its name and ID, with Close to release it.
 */
package com.garvero.cedarbridge.hypercode;

/**
* Hypercode file class
*/
public abstract class HCFile  
{

    
/**
* Default constructor  
*/
	public HCFile() {  super();  }
    
  
	public abstract String getFileName()  
		throws HCException;
		
	public abstract String getFileId()  
		throws HCException;
	
	public abstract void Close();

	  
 }
