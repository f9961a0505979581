/*
 * Abstract view of a hypercode relationship: its name and description, with its ends fetched by
 * name as an HCRelEnd or all together as an RCollection.
 */
package com.garvero.cedarbridge.hypercode;

import com.garvero.cedarbridge.util.RCollection;

/**
* Hypercode relationship class
*/
public abstract class HCRelationship  
{


	/**
* Default constructor  
*/
	public HCRelationship() {  super();  }
    
	public abstract String getName()
	   	throws HCException; 

	public abstract String getDescription()
		throws HCException; 
	
	public abstract HCRelEnd getRelEnd(String _name)
		throws HCException;
	
	public abstract RCollection getRelEnds()
		throws HCException; 

	public abstract void Close();

}
