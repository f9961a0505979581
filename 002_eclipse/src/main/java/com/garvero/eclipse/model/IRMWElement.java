/*
 * Common view of model elements: a type code from the constants below, the owning resource, a
 * repository object ID and selection offsets.
 */
package com.garvero.eclipse.model;

import org.eclipse.core.runtime.IAdaptable;

public interface IRMWElement extends IAdaptable{

	public static final int RMW_ELEMENT		= 0;
	public static final int HC_ELEMENT		= 1;
	public static final int RNT_ELEMENT		= 2;
	public static final int DF_ELEMENT		= 3;

	public int getType();
	public Object getResource();
	public String getRntObjectID();
	public int getFromSel();
	public int getToSel();
}
