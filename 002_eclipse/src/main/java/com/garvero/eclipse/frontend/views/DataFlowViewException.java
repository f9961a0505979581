/*
 * Checked exception that carries only a text description, passed straight to `Exception`.
 */
package com.garvero.eclipse.frontend.views;

public class DataFlowViewException extends Exception {
	public DataFlowViewException(String descr) {
		super(descr);
	}
}
