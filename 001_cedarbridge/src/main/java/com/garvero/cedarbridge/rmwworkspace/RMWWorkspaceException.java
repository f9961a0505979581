/*
 * Workspace error type whose three constructors hand a message, a cause, or both straight to
 * LegacyException.
 */
package com.garvero.cedarbridge.rmwworkspace;

import com.garvero.cedarbridge.LegacyException;

public class RMWWorkspaceException extends LegacyException {
	
	public RMWWorkspaceException(String value) {
		super(value);
	}
	
	public RMWWorkspaceException(String value, Throwable ex) {
		super(value, ex);
	}
	
	public RMWWorkspaceException(Throwable ex) {
		super(ex);
	}
}
