package com.garvero.eclipse.model;

/**
 * HCContextCache implements this to drop cached contexts for changed files.
 */
public interface IRMWElementChangedListener {

	/**
	 * Notifies of the given RMW element changes
	 */
	public void elementChanged(RMWElementChangedEvent event);
}
