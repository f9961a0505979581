package com.garvero.eclipse.frontend.search;

import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.RMWModel;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts resources by name.
 */
public class NameSorter extends ViewerSorter
{
	/**
	 * Constructor for the NameSorter.
	 */
	public NameSorter() 
	{
		super();
	}
	
	/**
	 * Sorts two objects by comparing their names as strings. 0 is returned for equality.
	 * @param viewer The viewer.
	 * @param e1 The first object.
	 * @param e2 The second object.
	 * @return The result is negative if e1 is less than e2, positive if e1 is greater than e2, and 0 if they are equal.
	 */
	public int compare(Viewer viewer, Object e1, Object e2)
	{
		// The provider is taken from e1 only and names both elements.
		IProjectInfoProvider provider=RMWModel.getRMWModel().getProjectProvider(e1);
		return compare(provider, e1, e2);
	}
	protected int compare(IProjectInfoProvider provider,Object left, Object right) {
		// ViewerSorter's collator gives locale-aware ordering of the names.
		return collator.compare(provider.getResourceName(left), provider.getResourceName(right));
	}	
}
