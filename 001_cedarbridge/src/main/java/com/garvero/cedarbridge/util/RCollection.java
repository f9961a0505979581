/*
 * Declares a read-only collection with a count, item lookup by name or index, a name existence
 * test, access to the underlying jawin DispatchPtr and Close.
 */
package com.garvero.cedarbridge.util;

import com.garvero.cedarbridge.hypercode.HCException;

import org.jawin.DispatchPtr;

public abstract class RCollection {
	/**
	 * Object kind codes; none of the members declared here take or return them.
	 */
	static public final int ANY_OBJECT  =  0;
	static public final int HC_ENTITY   =  1;
	static public final int HC_RELATIONSHIP =  2;
	static public final int HC_ATTR     =  3;
	static public final int HC_RELEND   =  4;
	static public final int HC_LIST     =  5;
	
	public abstract int Count() throws HCException;
	public abstract Object Item(String name) throws HCException;
	public abstract Object Item(int idx) throws HCException;
	public abstract DispatchPtr getDispatchPtr();
	public abstract boolean Exists(String name) throws HCException;
	
	public abstract void Close();
}
