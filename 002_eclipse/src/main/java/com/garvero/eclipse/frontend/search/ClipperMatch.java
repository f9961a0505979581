/*
 * A search match that carries a description, a target file and an attribute map, alongside the
 * element, offset and length that the base Match stores.
 */
package com.garvero.eclipse.frontend.search;

import java.util.HashMap;

import org.eclipse.search.ui.text.Match;

public class ClipperMatch extends Match {
	
	public String Description;
	public Object TargetFile;
	public HashMap AttrsAndValues;
	
	ClipperMatch(Object element, String aDescription, Object aFile, HashMap aAttributes, int offset, int length) {
		super(element, offset, length);
		this.TargetFile = aFile;
		this.Description = aDescription;
		this.AttrsAndValues = aAttributes;
	}
	
}
