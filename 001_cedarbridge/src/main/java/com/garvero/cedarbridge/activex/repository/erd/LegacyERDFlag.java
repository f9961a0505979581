/*
 * Wraps a COM dispatch pointer to a named flag as an ERDFlag, exposing only its Name and its
 * Value, whose 32-bit Integer is widened to long. Close releases the pointer and clears the field,
 * and finalize passes whatever remains to RMWReleaseMemory.Free.
 */
package com.garvero.cedarbridge.activex.repository.erd;

import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDFlag;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyERDFlag extends ERDFlag {

    DispatchPtr dp;

    public LegacyERDFlag(DispatchPtr _dp) {
        this.dp = _dp;
    }

    public String getName() throws RepositoryException {
        try {
            return (String) dp.get("Name");
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public long getValue() throws RepositoryException {
        try {
            return ((Integer)dp.get("Value")).intValue();
        }
        catch (COMException e) {
            throw new RepositoryException(e);
        }
    }

    public void Close() {
        if (dp != null) {
            dp.close();
        }
        dp = null;
    }

    public void finalize() {
        RMWReleaseMemory.Free(dp);
    }
}
