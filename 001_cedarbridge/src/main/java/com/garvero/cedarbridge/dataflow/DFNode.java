package com.garvero.cedarbridge.dataflow;

import java.util.ArrayList;
import java.util.Collection;

/**
* Class DFNode 
*/
public abstract class DFNode 
{
	/**
	 * Stays null until the first non-empty addChildren or setChildren call, so getChildren callers
	 * must handle null.
	 */
	private ArrayList alChildren = null;

	/**
	*default constructor without parameters; starts with no children 
	*/
	public DFNode()
	{
		alChildren = null;
	};
	
	/**
	* appends children to this node; empty or null collections are ignored
	* @param  clc collection of children
	*/
	public void addChildren(Collection clc)
	{
		// A null or empty input leaves the list untouched, so a childless node keeps returning
		// null.
		if (clc == null || clc.isEmpty())
			return;
		if (alChildren == null)
			alChildren = new ArrayList();
		ArrayList s = alChildren;
	
		s.addAll ( clc);
	}
	
	/**
	* returns collection of Nodes that are children for this one
	* @return  Collection alChildren
	*/
	public Collection getChildren()
	{
		// Returns the live list, not a copy, and null when no children were ever added.
		return alChildren;
	}

	/**
	* sets collection of Nodes that are children for this one
	* @param  col - Collection of children
	*/
	public void setChildren(ArrayList col)
	{
	    // Stores the caller's list by reference, so later addChildren calls append to that same
	    // list.
	    alChildren = col;
	}

};
