/*
 * Checked exception carrying a message and an optional detail string.
 */
package com.garvero.cedarbridge.repository;

public class RXPException extends Exception {
	String detail;

	public RXPException() {
		super();
	}

	public RXPException(String s) {
		super(s);
	}

	public RXPException(String s, String d) {
		super(s);
		detail = d;
	}

	/**
	 * Only the message of e is kept; e is not attached as the cause.
	 */
	public RXPException(Exception e) {
		super(e.getMessage());
	}

	public RXPException(Exception e, String d) {
		super(e.getMessage());
		detail = d;
	}

	public String GetDetailMessage() {
		return (detail == null)? "" : detail;
	}
}
