package com.garvero.cedarbridge.hypercode;

/**
* determines relationship ends 
*/
public class HCRelEndSide  
{

/**
* Default constructor  
*/
	public HCRelEndSide() {  super();  }
 
	/**
	 * Side codes are shorts: 0 is left and 1 is right. HCRelEnd.getSide returns them as int.
	 */
	public static final short HC_RES_LEFT = 0;	    // left RelationshipEnd in RES-structure
	public static final short HC_RES_RIGHT = 1;	    // right RelationshipEnd in RES-structure
	
 }
