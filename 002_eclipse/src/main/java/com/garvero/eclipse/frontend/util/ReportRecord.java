/*
 * Holds one report row as an ordered list of ReportField entries; ReportGenerator.toXML matches
 * them to columns by name and uses the first match.
 */
package com.garvero.eclipse.frontend.util;

import java.util.HashMap;
import java.util.Vector;

public class ReportRecord {

	private Vector fields = new Vector(); 
	public ReportField addField(String _fieldName, String _fieldValue, HashMap _attrs) 
	{
		ReportField f = new ReportField( _fieldName, _fieldValue, _attrs );
		fields.add( f );
		return f;
	}
		
	public Vector getFields()
	{
		return this.fields;
	}
	public ReportField getField(int index)
	{
		return (ReportField)this.fields.get(index);
	}
}
