/*
 * Wraps a COM recordset. Calls for navigation (MoveFirst, MoveNext, EOF), keyed lookup (setIndex,
 * Seek, NoMatch) and row editing (AddNew, setField, Update) go to the COM members of the same
 * names. Each method first checks the pointer and throws LegacyException if it is null, which is
 * its state after Close. Field access fetches a Fields pointer on every call and releases it
 * before returning. OpenRecordset returns a separately wrapped recordset, which must be closed on
 * its own.
 */
package com.garvero.cedarbridge.activex.util;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.util.RRecordset;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

/**
 * This class encapsulates the methods of a COM Recordset object.
 */
public class LegacyRRecordset extends RRecordset
{
	private DispatchPtr rs;

	public LegacyRRecordset(DispatchPtr _rs)
	{
		rs = _rs;
	}

	public DispatchPtr getDispatchPtr()
	{
		return rs;
	}
	
	public boolean EOF() throws LegacyException
	{
		try
		{
			if (rs != null)
				return ((Boolean)rs.get("EOF"));
			else
				throw new LegacyException(this.getClass().getName()+" is null.");
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	}

	public void MoveNext() throws LegacyException
	{
		try
		{
			if (rs !=  null)
				rs.invoke("MoveNext");
			else
				throw new LegacyException(this.getClass().getName()+" is null.");
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	}
	
	public void MoveFirst() throws LegacyException
	{
		try
		{
			if (rs !=  null)
				rs.invoke("MoveFirst");
			else
				throw new LegacyException(this.getClass().getName()+" is null.");
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	}
	
	public Object Field(String Name) throws LegacyException
	{
		try
		{
			if (rs != null)
			{
				// Fields is read with the name as an argument, yielding the single field object
				// whose Value is read. Closing it in the finally block releases it even when the
				// read fails.
				DispatchPtr flds = (DispatchPtr)rs.get("Fields", Name);
				try
				{
					return flds.get("Value");
				}
				finally
				{
					flds.close();
				}
			}
			else
			{	
				throw new LegacyException(this.getClass().getName()+" is null.");
			}	
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	}

        public void setField(String Name, Object obj) throws LegacyException
	{
		try
		{
			if (rs != null)
			{	
				DispatchPtr flds = (DispatchPtr)rs.get("Fields", Name);
				try
				{
					// Writes go through the same per-call field object, and the value is handed to
					// COM as given.
					flds.put("Value", obj);
				}
				finally
				{
					flds.close();
				}
			}
			else
			{
				throw new LegacyException(this.getClass().getName()+" is null.");
			}	
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	}

        /**
         * The recordset's own Close runs first; then the pointer is released and nulled in the
         * finally block. Even a failing COM Close therefore leaves the wrapper closed, and any
         * later call throws LegacyException.
         */
        public void Close() throws LegacyException
        { try
          { if ( rs != null )
            { try
              { rs.invoke("Close");
              }
              finally
              { rs.close();
                rs = null;
              }
            }
            else
            {
                  throw new LegacyException(this.getClass().getName()+" is null.");
            }
          }
          catch (COMException e)
          {
                  throw new LegacyException(e);
          }
        }

        public boolean NoMatch() throws LegacyException
  	{
		try
		{
			if (rs != null)
				return ((Boolean)rs.get("NoMatch")).booleanValue();
			else
				throw new LegacyException(this.getClass().getName()+" is null.");
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	       
	}
	/**
	 * Passes the comparison operator and key to COM unchanged; the outcome is read afterwards
	 * through NoMatch.
	 */
	public void Seek(String oper, Object obj) throws LegacyException
  	{
		try
		{
			if (rs != null)
				rs.invoke("Seek", oper,obj);
			else
				throw new LegacyException(this.getClass().getName()+" is null.");
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	       
	}
	/**
	 * Sets the Index property by name; nothing is checked on this side.
	 */
	public void setIndex(String name) throws LegacyException
  	{
		try
		{
			if (rs != null)
				rs.put("Index", name);
			else
				throw new LegacyException(this.getClass().getName()+" is null.");
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	       
	}
	public void AddNew() throws LegacyException
  	{
		try
		{
			if (rs != null)
				rs.invoke("AddNew");
			else
				throw new LegacyException(this.getClass().getName()+" is null.");
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	       
	}
	public void Update() throws LegacyException
  	{
		try
		{
			if (rs != null)
				rs.invoke("Update");
			else
				throw new LegacyException(this.getClass().getName()+" is null.");
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	       
	}
	
	/**
	 * Returns a fresh wrapper on each call; closing this recordset does not close the wrapper it
	 * returned.
	 */
	public RRecordset OpenRecordset(String source) throws LegacyException
	{
		try
		{
			if (rs != null)
				return new LegacyRRecordset((DispatchPtr)rs.invoke("OpenRecordset", source));
			else		
				throw new LegacyException(this.getClass().getName()+" is null.");
		}
		catch (COMException exc)
		{
			throw new LegacyException(exc);
		}
	}

}
