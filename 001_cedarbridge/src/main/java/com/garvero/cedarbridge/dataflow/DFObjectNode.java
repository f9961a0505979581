/*
 * Holds one object in a data-flow tree: a text position given as an offset and a size, plus the
 * repository program, hypercode workspace and hypercode object it came from. The constructor sets
 * all of these together. Children are handled by DFNode. toString builds a display label and
 * catches lookup failures.
 */
package com.garvero.cedarbridge.dataflow;

import com.garvero.cedarbridge.repository.RepositoryException;

/**
* Class DFObjectNode 
*/
public class DFObjectNode  extends DFNode 
{

	private int offset = 0;
	private int size = 0;
	private com.garvero.cedarbridge.repository.IRntObject  rntoProgram = null;
	private com.garvero.cedarbridge.hypercode.HCWorkspace hcws = null;
	private com.garvero.cedarbridge.hypercode.HCObject hcobject = null;
	
	public com.garvero.cedarbridge.repository.IRntObject  getRntOProgram() { return rntoProgram ;};
	public com.garvero.cedarbridge.hypercode.HCWorkspace getHCWS(){ return hcws; };
	public com.garvero.cedarbridge.hypercode.HCObject getHCObject(){ return hcobject; };
	
	public int getOffset() { return offset; };
	protected void setOffset(int _offset) { offset = _offset; };
	public int getSize() { return size; };
	protected void setSize(int _size) { size = _size; };

	
	/**
	* constructor with parameters
	*/
	public DFObjectNode(
		int _offset,
		int _size,
		com.garvero.cedarbridge.repository.IRntObject _rntoProgram,	
		com.garvero.cedarbridge.hypercode.HCWorkspace _hcws, 		
		com.garvero.cedarbridge.hypercode.HCObject _hcObject)
	{ 	
		offset = _offset;
		size = _size;
		rntoProgram = _rntoProgram;	
		hcws = _hcws;		
		hcobject = _hcObject;
	}
	
	public String toString()
	{
		String s = null;
		
    	try
    	{
    		// If getLabel throws RepositoryException, the label starts with the placeholder
    		// instead, so a name part is always attempted before the caption.
    		s = rntoProgram != null ? rntoProgram.getLabel() : "<noname>";
    	} catch (RepositoryException e) { s = "<noname>"; }
    	
    	try
    	{
    		// If getCaption throws HCException, the caption part is dropped and s keeps only the
    		// program part.
    		s+= ":" + (hcobject != null ? hcobject.getCaption() : "<noname>");
    	} catch (com.garvero.cedarbridge.hypercode.HCException e) {}	
    	
		// Label A, caption B, offset 10 and size 4 give "A:B [10:4]".
		return (s != null ? s : "<noname>") + " [" + offset + ":" + size + "]";
	}

};
