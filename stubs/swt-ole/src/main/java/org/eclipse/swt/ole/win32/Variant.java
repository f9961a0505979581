/*
 * Stand-in of SWT's Windows OLE class org.eclipse.swt.ole.win32.Variant, which only the SWT fragment
 * for Windows has. It holds a string, number or boolean, or an OleAutomation for any other object a
 * server returns (see OleAutomation).
 */
package org.eclipse.swt.ole.win32;

public class Variant {

	private final Object value;

	public Variant(String val) {
		value = val;
	}

	public Variant(int val) {
		value = val;
	}

	public Variant(boolean val) {
		value = val;
	}

	Variant(Object result) {
		value = result == null || result instanceof String || result instanceof Number || result instanceof Boolean
				? result : new OleAutomation(result);
	}

	/** The plain Java value, an automation's own object for an OleAutomation. */
	Object getValue() {
		return value instanceof OleAutomation ? ((OleAutomation) value).getServer() : value;
	}

	public OleAutomation getAutomation() {
		return (OleAutomation) value;
	}

	public String getString() {
		return String.valueOf(value);
	}

	public int getInt() {
		return ((Number) value).intValue();
	}

	public boolean getBoolean() {
		return (Boolean) value;
	}
}
