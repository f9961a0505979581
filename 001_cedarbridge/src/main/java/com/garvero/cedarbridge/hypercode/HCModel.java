/*
 * Abstract view of a hypercode model: its name, the type of a named attribute, and its entities,
 * relationships and inheritance relationships. Each of these can be fetched singly by name or all
 * together as an RCollection.
 */
package com.garvero.cedarbridge.hypercode;

import com.garvero.cedarbridge.util.RCollection;

/*
* Hypercode model class
*/
public abstract class HCModel  
{
	/**
* Default constructor  
*/
	public HCModel() {  super();  }
	
	public abstract String getModelName()
   		throws HCException; 

	public abstract String getAttrType(String _name)
		throws HCException; 

	public abstract HCEntity getEntity(String _name)
		throws HCException; 
		
	public abstract RCollection getEntities() 
		throws HCException;
	
	public abstract HCRelationship getRelationship(String _name)
		throws HCException; 
		
	public abstract RCollection getRelationships() 
		throws HCException;
	
	public abstract HCRelationship getInheritance(String _name)
		throws HCException; 
	
	public abstract RCollection getInheritance() 
		throws HCException;
	
	/**
	 * Close declares no checked exception, unlike every read in this class.
	 */
	public abstract void Close();

  
 }
