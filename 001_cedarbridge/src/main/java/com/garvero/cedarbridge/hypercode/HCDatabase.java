package com.garvero.cedarbridge.hypercode;

import com.garvero.cedarbridge.util.RDatabase;
import com.garvero.cedarbridge.util.RRecordset;

import java.util.Map;

/**
* Hypercode database class
*/
public abstract class HCDatabase  
{

/**
* Default constructor  
*/


	public HCDatabase() {  super();  }
	
    
 
	/**
	* method returns HCModel object for this HCDB
	* @return HCModel 
	*/
    public abstract HCModel getModel()    	
    	throws HCException; 
    
    /**
	*this method returns HCObject by its object_id
    * @param _object_id  - String object_id
    * @returns HCObject  
    */

    public abstract HCObject getHCObject(String _object_id)
    	throws HCException;  

//////////// FILES ////////////////
	
    /**
	* this method returns a query of objects of the given entity matching the filter
    * @param _entityname - String entity name
    * @param _filter - String filter
    * @returns HCQuery  
    */
    public abstract HCQuery FileEntities(String _entityname, String _filter)
        throws HCException ;
    
    /**
	* method returns the files in HCDB 
    */
    public abstract Map getFiles()
    	throws HCException;
    
////////////// ROOT ////////////////	

    public abstract HCQuery AmbientObjects(String _psObjectID, int level)
		throws HCException;
    
    /**
     * Returns an HCQuery cursor that is read with EOF, getObject and MoveNext.
     */
    public abstract HCQuery getRoots()
		throws HCException;
       
//////////// HCDB's BUILT-IN TABLES //////////////

    public abstract RRecordset OpenRecordset(String strSQL) 
    	throws HCException;

    /**
     * Exposes the built-in tables as an RDatabase, the type the data-flow recordset calls take as
     * base.
     */
    public abstract RDatabase getSysDatabase()
    	throws HCException;
    
   

//////////// SETTINGS ////////////////


    public abstract String GetSetting(String a_section_name, String a_key_name)
   		throws HCException;
   
    /**
     * Free may throw HCException while Close declares none. This makes Close the one suited to
     * finally blocks.
     */
    public abstract void Free() 
    	throws HCException;
    
    public abstract void Close(); 
}
