/*
 * Wraps a COM collection and adapts it to RCollection. The type code chosen at construction
 * decides both how the collection is queried and what Item returns. For the general type (0),
 * calls go through method invocation and raw COM values are returned. For the typed codes (1 to
 * 4), property access is used and each item is wrapped in the matching hypercode class. Every
 * operation fails with HCException once the pointer is null.
 */
package com.garvero.cedarbridge.activex.util;

import com.garvero.cedarbridge.activex.hypercode.LegacyHCAttr;
import com.garvero.cedarbridge.activex.hypercode.LegacyHCEntity;
import com.garvero.cedarbridge.activex.hypercode.LegacyHCRelEnd;
import com.garvero.cedarbridge.activex.hypercode.LegacyHCRelationship;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.util.RCollection;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyRCollection extends RCollection
{
	private DispatchPtr hcCol;
	// 0 - general collection, 1 - entities, 2 - relationships, 3 - attributes, 4 - relation ends
	private int type;

	public LegacyRCollection(DispatchPtr _hcCol, int _type)
	{		 
		hcCol = _hcCol;
		type = _type;
	}

	public LegacyRCollection(DispatchPtr _hcCol)
	{		 
		hcCol = _hcCol;
		type = 0;
	}

	public DispatchPtr getDispatchPtr()
	{
		return hcCol;
	}

	private Object createObject(DispatchPtr ptr)
	{
		// Reached only for type codes other than 0; a code outside 1 to 4 yields null rather than
		// an error.
		switch (type)
		{
		case 1:
			return new LegacyHCEntity(ptr);
		case 2:
			return new LegacyHCRelationship(ptr);
		case 3:
			return new LegacyHCAttr(ptr);
		case 4:
			return new LegacyHCRelEnd(ptr);
		}
		//     TODO: process General Collection	
		return null;
	}

	public int Count() throws HCException 
	{
		try
		{
			if (hcCol != null)
				if (type == 0)
					return ((Integer)hcCol.invoke("Count")).intValue();
				else
					return ((Integer)hcCol.get("Count")).intValue();
			else
				throw new HCException(this.getClass().getName() + " is null.");
		}
		catch (COMException exc)
		{
			throw new HCException(exc);
		}
	}

	public Object Item(String name) throws HCException 
	{
		try
		{
			if (hcCol != null)
				if (type == 0)
					return hcCol.invoke("Item", name);
				else
					return createObject((DispatchPtr)hcCol.get("Items", name));
			else
				throw new HCException(this.getClass().getName() + " is null.");
		}
		catch (COMException exc)
		{
			throw new HCException(exc);
		}
	}

	/**
	 * Typed collections shift the zero-based index to the one-based COM index, so Item(0) reads
	 * Items(1); the general branch passes the index unchanged.
	 */
	public Object Item(int indx) throws HCException
	{
		try
		{
			//      COM collection starts from 1
			if (hcCol != null)
				if (type == 0)
					return hcCol.invoke("Item", new Integer(indx));
				else
					return createObject((DispatchPtr)hcCol.get("Items", new Integer(indx+1)));
			else
				throw new HCException(this.getClass().getName() + " is null.");
		}
		catch (COMException exc)
		{
			throw new HCException(exc);
		}
	}

	public boolean Exists(String name) throws HCException 
	{
		try
		{
			if (hcCol != null)
				if (type != 0)
					return ((Boolean)hcCol.invoke("Exists", name)).booleanValue();
				else
				{
					try
					{
						// General collections have no Exists call, so presence is probed by
						// fetching the item. Because Item turns any COM error into HCException, a
						// failure of any kind counts as absent.
						this.Item(name);
						return true;
					}
					catch (HCException exc)
					{
						// if item not found
						return false;
					}
				}
			else
				throw new HCException(this.getClass().getName() + " is null.");
		}
		catch (COMException exc)
		{
			throw new HCException(exc);
		}
	}

	public void Close()
	{
		if (hcCol != null)
			hcCol.close();
		hcCol = null;
	}

}
