/*
 * A data-flow tree node standing for one relationship, known only by the ID string given to its
 * constructor.
 */
package com.garvero.cedarbridge.dataflow;

/**
* Class DFRelationshipNode 
*/
public class DFRelationshipNode  extends DFNode 
{
	private String sRelID = null;
	
	/**
	* Constructor with parameters
	*/
	public DFRelationshipNode(String _sRelID)
	{ 	
		sRelID = _sRelID;
	}
	
	/**
	 * Shows the ID, or a placeholder when the ID is null.
	 */
	public String toString()
	{
		return (sRelID != null ? sRelID : "<noname>");
	}

};
