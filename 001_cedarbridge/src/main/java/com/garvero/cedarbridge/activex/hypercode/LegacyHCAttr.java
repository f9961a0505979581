/*
 * Wraps a COM hypercode attribute handle and reads its name, key and type as strings. The getters
 * throw HCException when the handle is null, as it is after Close, and they wrap COMException.
 * finalize passes any remaining handle to the shared release helper.
 */
package com.garvero.cedarbridge.activex.hypercode;

import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.hypercode.HCAttr;
import com.garvero.cedarbridge.hypercode.HCException;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyHCAttr extends HCAttr {
	private DispatchPtr hcAttr = null;

	public LegacyHCAttr(DispatchPtr _hcAttr) {
		this.hcAttr = _hcAttr;
	}
	
	public String getName() throws HCException {
		try {
			// The "is null" exception is thrown inside the try, but it is not a COMException, so
			// it passes the catch unchanged.
			if (hcAttr != null)
				return (String)hcAttr.get("Name");
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}
    
	public String getKey() throws HCException {
		try {
			if (hcAttr != null)
				return (String)hcAttr.get("Key");
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}

	public String getAttrType() throws HCException {
		try {
			if (hcAttr != null)
				return (String)hcAttr.get("AttrType");
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	} catch (COMException e) {
			throw new HCException(e);
    	}
	}

	/**
	 * A second call does nothing more, because the handle is already null.
	 */
	public void Close() {
		if (hcAttr != null)
			hcAttr.close();
		hcAttr = null;
	}

	/**
	 * Cleans up JNI references for proper garbage collection.
	 */
	public void finalize() {
		RMWReleaseMemory.Free(this.hcAttr);
	}
}
