/*
 * Wraps a COM database object for statement execution, refreshing and looking up table
 * definitions, and opening recordsets, each returned in its own LegacyRRecordset wrapper. Every
 * method, Close included, throws LegacyException once the pointer is null, so a second Close
 * fails.
 */
package com.garvero.cedarbridge.activex.util;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.util.RDatabase;
import com.garvero.cedarbridge.util.RRecordset;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyRDatabase extends RDatabase
{
	private DispatchPtr db; 

	/**
	 * Takes ownership of the pointer; Close releases it.
	 */
	public LegacyRDatabase(DispatchPtr _db)
	{
		db = _db;
	}
	
	public DispatchPtr getDispatchPtr()
	{
		return db;
	}

	public void Execute(String source) throws LegacyException
	{
		try 
		{
			if (db != null)
				db.invoke("Execute", source);
			else
				throw new LegacyException(this.getClass().getName()+" is null.");
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	}

	public void RefreshTables() throws LegacyException
	{
		try 
		{		
			if (db != null)			
			{
				DispatchPtr tds = (DispatchPtr)db.get("TableDefs");
				// The TableDefs pointer is released in the finally block whether Refresh succeeds
				// or throws.
				try
				{
					tds.invoke("Refresh");
				}
				finally
				{
					tds.close();
				}
			}
			else
				throw new LegacyException(this.getClass().getName()+" is null.");
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	}

	public boolean isTableExist(String Name) throws LegacyException
	{
		try 
		{
			if (db != null)			
			{
				DispatchPtr tb = (DispatchPtr)db.get("TableDefs", Name);
				// A null result from the named lookup means no such table exists. A COM error
				// during the lookup is rethrown rather than read as absence.
				if (tb == null)
					return false;
				tb.close();
				return true;
			}
			else
				throw new LegacyException(this.getClass().getName()+" is null.");
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	}
	
	public RRecordset OpenRecordset(String source) throws LegacyException
	{
		try 
		{
			if (db != null)
				return new LegacyRRecordset((DispatchPtr)db.invoke("OpenRecordset", source));
			else
				throw new LegacyException(this.getClass().getName()+" is null.");
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	}

	public void Close() throws LegacyException
	{
		if (db != null)
		{ 
			db.close();
			db = null;
		}
		else
			throw new LegacyException(this.getClass().getName()+" is null.");
		
	}

	
}
