/*
 * Plain element bound to a resource, with a repository object ID and a selection range set through
 * setters. The offsets start at 0 and the ID at null until the setters run.
 */
package com.garvero.eclipse.model;

public class RMWElement implements IRMWElement{

	
	Object source;
	int fromOffset = 0;
	int toOffset = 0;
	String objectID = null;
	
	/**
	 * The resource is fixed here; no setter replaces it.
	 */
	public RMWElement(Object obj){
		source= obj;
	}

	public int getType() {
		return RMW_ELEMENT;
	}

	public Object getResource() {
		return source;
	}

	public String getRntObjectID() {
		return objectID; 	
	}

	public int getFromSel(){
		return fromOffset;
	}

	public int getToSel(){
		return toOffset;
	}

	public void setRntObjectID(String _objectID) {
		objectID = _objectID;
	}

	public void setFromSel(int _fromOffset) {
		fromOffset = _fromOffset;
	}
	
	public void setToSel(int _toOffset) {
		toOffset = _toOffset; 
	}
	
	public Object getAdapter(Class adapter) {
		return null;
	}

		
}
