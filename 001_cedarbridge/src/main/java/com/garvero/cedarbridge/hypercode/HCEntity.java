/*
 * Abstract view of a hypercode entity: its name, description and key attribute, plus lookups by
 * name for one attribute, user attribute, inheritance end or relationship end. Each lookup is
 * paired with an RCollection of all such items.
 */
package com.garvero.cedarbridge.hypercode;

import com.garvero.cedarbridge.util.RCollection;

/**
* Hypercode entity class
*/
public abstract class HCEntity  
{


    
/**
* Default constructor  
*/
	public HCEntity() {  super();  }
	
	public abstract String getName()
	  		throws HCException;
	
	public abstract String getDescription()
		throws HCException;
	  
	public abstract String getKeyAttr()
		throws HCException;

	public abstract HCAttr getAttr(String _name)
		throws HCException;
		
	public abstract RCollection getAttrs() 
		throws HCException;	
	      
	public abstract HCAttr getUserAttr(String _name)
		throws HCException;

	public abstract RCollection getUserAttrs() 
		throws HCException;
    
	/**
	 * getInheritance is overloaded: with a name it returns one HCRelEnd, and without one it
	 * returns an RCollection. HCModel's getInheritance by name returns an HCRelationship instead.
	 */
	public abstract HCRelEnd getInheritance(String _name)
		throws HCException;	
	
	public abstract RCollection getInheritance() 
		throws HCException;
   
	public abstract HCRelEnd getRelEnd(String _name)
		throws HCException;
	
	public abstract RCollection getRelEnds() 
		throws HCException;
	

	public abstract void Close();
	
  
 }
