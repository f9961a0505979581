package com.garvero.cedarbridge.hypercode;

import com.garvero.cedarbridge.util.RCollection;

/**
* Hypercode object class
*/
public abstract class HCObject  
{

 

/**
* Default constructor  
*/
	public HCObject() {  super();  }
    
 
	/**
	* This method returns a name of the file where the object was declared
* @return filename   	
	*/      
  
	public abstract String getFilename()
			throws HCException;

 	/**
	* This method returns an object_id of original object in HCDB
  * @return object_id   	
	*/      
 
	public abstract String getObjectID()
		throws HCException;
	
 	/**
	* This method returns an object's caption 
 * @return Caption   	
	*/      
 
	public abstract String getCaption() 
		throws HCException;
   
 	/**
	* This method returns an Entity name of this object
* @return EntityName   	
	*/      
 
	public abstract String getEntityName() 
		throws HCException;
  
 	/**
	* This method returns a name of an icon for this object's entity
* @return EntityIcon   	
	*/      
 
	public abstract String getEntityIcon() 
   		throws HCException; 

	/**
	* this method returns an object's attribute by its name
	* @param _name - String name of attribute
* @return String value of attribute   	
	*/      
 
	public abstract String getAttribute(String _name) 
		throws HCException;

 	/**
	* this method return subtree of this object by relationship's name
* @param _rel_name - String name of relationship
* @return HCQuery over the subtree  	
	*/      
 	
	public abstract HCQuery getSubTree(String _rel_name)
   		throws HCException; 
  
 	/**
	* the method checks whether this object inherits from a given entity
* @param _entity_name - String name of entity
* @return true if inherited 
  	*/      
 
	public abstract boolean isInheritedFromEntityName(String _entity_name) 
   		throws HCException;
  
	/**
	*the method return an object's children
	* @return FChildren  
	*/
  
	public abstract HCQuery getChildren() 	
		throws HCException; 
 
 	/**
	*the method return exact parent of this object
* @return AParent  	
	*/      
 
  public abstract HCObject getParent()	
  	throws HCException;
   
 	/**
	*this method returns source selfend of this object
* @return FromSel  	
	*/      
 
  public abstract int getFromSel()  	
  	throws HCException;
    
 	/**
	*this method returns target selfend of this object
* @return ToSel  	
	*/      
 
  public abstract int getToSel()  	
  	throws HCException;
  
 	/**
	*this method returns source lineend of this object
* @return FromLine  	
	*/      
 
  public abstract int getFromLine()  	
  	throws HCException;
   
 	/**
	*this method returns target lineend of this object
* @return ToLine  	
	*/      
 
  public abstract int getToLine()  	
  	throws HCException;
  
 	/**
	*this method returns module of source collumnend of this object
* @return FromCol  	
	*/      
 
  public abstract int getFromCol()  	
  	throws HCException;
   
 	/**
	*this method returns module of target collumnend of this object
* @return ToCol  	
	*/      
 
  public abstract int getToCol() 	
  	throws HCException;
    
 	/**
	*returns objects related by relationship's name
* @param _name - String name of HC relationship
* @return HCQuery over the fetched objects
  	*/      
 
  public abstract HCQuery getRelated(String _name) 
  	throws HCException;
      
 	/**
	*this method returns all related obects and relationships to this object
 * @return QRelationships
 */
  public abstract RCollection getRelEnds() 	
  	throws HCException;
   
      
 	/**
	*this method returns entity of this object
 * @return AEntity  	
	*/
  
  public abstract HCEntity getEntity() 
  	throws HCException;
  
	/**
	 * Close declares no checked exception, unlike every getter on this class, so it can be called
	 * from a finally block. getChildren, getRelated and getSubTree each return a separate HCQuery,
	 * and each has its own Close.
	 */
	public abstract void Close(); 

}
