/*
 * Node in a tree of hypercode objects. A parent that is not a HyperviewElement is the root
 * resource, and getResource climbs the parent chain to reach it. The two-argument and
 * three-argument constructors add the new node to a HyperviewElement parent's child list, so
 * building nodes grows the tree. Close releases the wrapped object and recurses through the
 * children.
 */
package com.garvero.eclipse.model;

import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.eclipse.RMWEclipsePlugin;

import java.util.Vector;

import org.eclipse.core.runtime.IAdaptable;

public class HyperviewElement implements IAdaptable, IRMWElement {

	private Object parent;
	private Vector children;
	private String sRntObjectID;
	private HCObject hcobj;
	private int relationType;

	/**
	 * Leaves every reference null and relationType at 0, with no parent registration.
	 */
	public HyperviewElement() {
		super(); 
		parent = null; 
		hcobj = null; 
		sRntObjectID = null; 
		children = null; 
	}

	public HyperviewElement(Object parent, HCObject _hcobj) {
		super();
		this.parent = parent;
		// Registration happens during construction, so creating a node with a parent changes that
		// parent's children.
		if (parent instanceof HyperviewElement)
			((HyperviewElement) parent).addChild( this);
		hcobj = _hcobj;
	}

	public HyperviewElement(Object parent, HCObject _hcobj, String _sRntObjectID) {
		super();
		this.parent = parent;
		if (parent instanceof HyperviewElement)
			((HyperviewElement) parent).addChild( this);
		hcobj = _hcobj;
		sRntObjectID = _sRntObjectID;
	}

	/**
	 * The child vector is created on first add.
	 */
	public void addChild( HyperviewElement child){
		if(children == null)
			children = new Vector();
		children.add(child);
	}

	public void removeChild( HyperviewElement child){
		if(children != null)
			children.remove(child);
	}

	/**
	 * Drops the vector, so getChildren then returns null; removeChildren instead empties it and
	 * getChildren returns an empty array.
	 */
	public void removeAllChildren(){
		children = null;
	}

	/**
	 * Counts only HyperviewElement ancestors: a direct child of the resource is level 0, and its
	 * child is level 1.
	 */
	public int getElementLevel() {
		int level = 0;
		Object parent = this.getParent();
		while (parent instanceof HyperviewElement) {
			level++;
			parent = ((HyperviewElement) parent).getParent();
		}
		return level;
	}

	public int getRelationType() {
		return relationType;
	}

	public void setRelationType(int type) {
		relationType = type;
	}

	public void removeChildren() {
		if (children != null)
			children.removeAllElements();
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	public Object[] getChildren(){
		if(children != null)
			return children.toArray();
		else
			return null;
	}

	/**
	 * A match needs the same hypercode object ID and the same relation type; no children or an
	 * HCException both give false.
	 */
	public boolean hasChild(HCObject elem, int relationType){
		Object[] _children = getChildren();
		HyperviewElement child = null;
		if (_children ==null)
			return false;
		try {
			for (int i=0; i<_children.length; i++) {
				child = (HyperviewElement) _children[i];
				if (child.getHCObject().getObjectID().equals( elem.getObjectID()) && child.getRelationType()==relationType) {
					_children = null;
					return true;
				}
			}
			return false;
		} catch ( HCException e) {
			return false;
		}
	}

	public HCObject getHCObject(){
		return hcobj;
	}

	public String getRntObjectID(){
		return sRntObjectID;
	}

	public Object getParent(){
		return parent;
	}

	/**
	 * Only this node's link changes; the old and new parents' child lists are left as they were.
	 */
	public void setParent(IAdaptable parent){
		this.parent = parent;
	}

	/**
	 * Returns 0 when there is no wrapped object or when reading it fails, and the failure is
	 * logged.
	 */
	public int getFromSel(){
		int result = 0;
		try{
			if(hcobj != null)
				result = hcobj.getFromSel();
		} catch(HCException e){
			RMWEclipsePlugin.log(e);
		}
		return result;
	}

	public int getToSel(){
		int result = 0;
		try{
			if(hcobj != null)
				result = hcobj.getToSel();
		} catch(HCException e){
			RMWEclipsePlugin.log(e);
		}
		return result;
	}

	/**
	 * Children stay in the vector after being closed; only this node's hcobj is set to null.
	 */
	public void Close(){
		if (hcobj != null) {
			hcobj.Close();
		}

		hcobj = null;
		if (children == null)
			return;
		for (int i=0; i<children.size(); i++) {
			((HyperviewElement)children.elementAt(i)).Close();
		}
	}
	
	public int getType() {
		return HC_ELEMENT;
	}
	
	/**
	 * Returns the first ancestor that is not a HyperviewElement, or null if the chain ends without
	 * one.
	 */
	public Object getResource() {
		Object parent = getParent();
		while (parent != null) {
			if (!(parent instanceof HyperviewElement))
				return parent;
			parent = ((HyperviewElement) parent).getParent();
		}
		return null;
	}
	
}
