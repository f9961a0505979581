/*
 * Declares a database handle: run SQL text, refresh tables and test whether one exists, open a
 * named RRecordset and reach the jawin DispatchPtr.
 */
package com.garvero.cedarbridge.util;

import com.garvero.cedarbridge.LegacyException;

import org.jawin.DispatchPtr;

public abstract class RDatabase {
    abstract public void Execute(String sql) throws LegacyException;
    abstract public void RefreshTables() throws LegacyException;
    abstract public boolean isTableExist(String name) throws LegacyException;
    abstract public DispatchPtr getDispatchPtr();
    abstract public RRecordset OpenRecordset(String name) throws LegacyException;
    abstract public void Close() throws LegacyException;
}
