package com.garvero.cedarbridge.hypercode;

/**
* Hypercode query class
*/

public abstract  class HCQuery  
{
	 
	
/*
 * Default constructor  
*/
	public HCQuery() {  super();  }

  	/**
	* returns the current object
  * @return a_object
  */
   public abstract HCObject getObject()    	
   	throws HCException;
	
 	/**
	* returns mark EndOFFile
  * @return value of mark EOF
  */
  
   public abstract boolean EOF()
    	throws HCException; 
        
 	/**
	*moves cursor to the next object
	*/
  
  	public abstract void MoveNext() 
      	throws HCException;
   
 	/**
	*moves cursor to the last object
  	*/      
 
  	public abstract void MoveLast() 
  		throws HCException;

 	/**
	*moves cursor to the first object
  	*/      
 
	public abstract void MoveFirst() 
		throws HCException;
  
 	/**
	*returns count of Records
  	*/      
 
    public abstract int getRecordCount() 
    	throws HCException;
    
	/**
	 * Read with EOF, getObject and MoveNext. Close throws no checked exception, so it fits a
	 * finally block.
	 */
	public abstract void Close();

 		
 
	
 }
