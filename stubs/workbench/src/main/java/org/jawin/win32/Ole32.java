/*
 * Stand-in of Jawin's org.jawin.win32.Ole32: there is no COM apartment to enter here.
 */
package org.jawin.win32;

public class Ole32 {

	public static void CoInitialize() {
	}

	public static void CoUninitialize() {
	}
}
