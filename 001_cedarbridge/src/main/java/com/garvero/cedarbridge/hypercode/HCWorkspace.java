package com.garvero.cedarbridge.hypercode;

/*!
 * \class	HCWorkspace
 * \brief	The HCWorkspace class.
 */
public abstract class HCWorkspace 
{ 
	/**
	 * These fields are package-private and null until set, so only classes in this package can
	 * reach them.
	 */
	com.garvero.cedarbridge.rmwworkspace.RMWWorkspace ws = null;
	String sProjectPath = null;
	String sMDBFilename = null;
	String sObjectID = null;	

	
	public HCWorkspace()  {}

	public abstract Integer getByteSize() throws HCException;
	
	public abstract HCQuery getRoots()throws HCException;
	
	public abstract String getModelName()throws HCException;
	
	/**
	 * close the low-level interface
	 * @throws HCException in case the close fails
	 */
	public abstract void Close()throws HCException;

}
