/*
 * Wraps a COM dispatch object as an ERD relation. Each getter and setter maps onto a named COM
 * property, and every COMException is rethrown as a RepositoryException. Close releases the
 * pointer and nulls it, so the finalizer's release on the display thread then does nothing for a
 * closed instance.
 */
package com.garvero.cedarbridge.activex.repository.erd;

import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDRelEnd;
import com.garvero.cedarbridge.repository.erd.ERDRelation;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyERDRelation extends ERDRelation {

	/**
	 * Owned by this wrapper and null once Close has run, so no accessor may be called after Close.
	 */
	DispatchPtr dpRelation;

	public LegacyERDRelation(DispatchPtr _dpRelation) {
		dpRelation = _dpRelation;
	}

	@Override
	public long getID() throws RepositoryException {
		try {
			// The COM property comes back as an Integer and is widened to long.
			return ((Integer) dpRelation.get("ID")).intValue();
		} catch (COMException exc) {
			throw new RepositoryException(exc);
		}
	}

	@Override
	public void setID(long _id) throws RepositoryException {
		try {
			dpRelation.put("ID", new Long(_id));
		} catch (COMException exc) {
			throw new RepositoryException(exc);
		}
	}

	@Override
	public ERDRelEnd getRelEnd(int i) throws RepositoryException {
		try {

			// Reads the indexed RelEnd property and wraps the returned dispatch object in a new
			// LegacyERDRelEnd on every call.
			return new LegacyERDRelEnd((DispatchPtr) dpRelation.get("RelEnd",
					new Integer(i)));

		} catch (COMException exc) {
			throw new RepositoryException(exc);
		}
	}

	@Override
	public void setRelEnd(int i, ERDRelEnd _relEnd)
			throws RepositoryException {
		try {

			// The relation end must be a LegacyERDRelEnd, because its dispatch pointer is what
			// gets stored; any other ERDRelEnd fails the cast.
			dpRelation.put("RelEnd", new Integer(i),
					((LegacyERDRelEnd) _relEnd).getDispatchPtr());
		} catch (COMException exc) {
			throw new RepositoryException(exc);
		}
	}

	@Override
	public String getName() throws RepositoryException {
		try {
			return (String) dpRelation.get("Name");
		} catch (COMException exc) {
			throw new RepositoryException(exc);
		}
	}

	@Override
	public void setName(String _name) throws RepositoryException {
		try {
			dpRelation.put("Name", _name);
		} catch (COMException exc) {
			throw new RepositoryException(exc);
		}
	}

	@Override
	public long getFlags() throws RepositoryException {
		try {
			return ((Integer) dpRelation.get("Flags")).intValue();
		} catch (COMException exc) {
			throw new RepositoryException(exc);
		}
	}

	@Override
	public void setFlags(long flags) throws RepositoryException {
		// Flags are read-only here: every call fails.
		throw new RepositoryException("LegacyERDRelation.setFlags unsupported");

	}

	@Override
	public void Close() {
		if (dpRelation != null)
			dpRelation.close();
		dpRelation = null;
	}

	@Override
	public void finalize() {
		RMWReleaseMemory.Free(dpRelation);
	}
}
