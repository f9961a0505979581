/*
 * Declares an options store that is read and written by section and attribute name and persisted
 * by save.
 */
package com.garvero.cedarbridge.options;

import com.garvero.cedarbridge.LegacyException;

public abstract class RMWOptions {
	public abstract String getAttribute(String section, String attr) throws LegacyException;
	public abstract void setAttribute(String section, String attr, String value) throws LegacyException;
	public abstract void save() throws LegacyException;
}
