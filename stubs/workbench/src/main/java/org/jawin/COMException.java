/*
 * Stand-in of Jawin's org.jawin.COMException: the error that a COM call reports.
 */
package org.jawin;

public class COMException extends Exception {

	private static final long serialVersionUID = 1L;

	public COMException(String message) {
		super(message);
	}

	public COMException(String message, Throwable cause) {
		super(message, cause);
	}
}
