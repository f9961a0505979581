/*
 * Abstract view of one end of a hypercode relationship. It links the entity at this end to its
 * relationship and, through getSpouse, to the opposite end.
 */
package com.garvero.cedarbridge.hypercode;

/**
* Hypercode relationship end class
*/


public abstract class HCRelEnd  
{

   
/**
* Default constructor  
*/
	public HCRelEnd() {  super();  }

	public abstract String getName()
   		throws HCException;	

	public abstract String getKey()
		throws HCException; 	
	
	public abstract String getDescription()
		throws HCException;
	
	public abstract HCRelEnd getSpouse()
		throws HCException; 
	
	public abstract HCRelationship getRelationship()
		throws HCException;
	
	public abstract HCEntity getEntity()
		throws HCException;
	
	public abstract boolean isOneToSome()
		throws HCException;
	  
	/**
	 * getSide returns an int, while HCRelEndSide defines the left and right codes 0 and 1 as
	 * short.
	 */
	public abstract int getSide()
		throws HCException;

	public abstract void Close();
	
	
 }
