/*
 * Declares one named, typed record field whose value can be read as an Object or as a string, and
 * which is released by Close.
 */
package com.garvero.cedarbridge.repository;

public abstract class RXPRecordField {
	public abstract String getName() throws RepositoryException;
	public abstract String getFieldType() throws RepositoryException;
	public abstract String getValueAsString() throws RepositoryException;
	public abstract Object getValue() throws RepositoryException;
	public abstract void Close();
}
