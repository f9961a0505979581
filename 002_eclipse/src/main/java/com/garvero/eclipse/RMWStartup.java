package com.garvero.eclipse;

import org.eclipse.ui.IStartup;

/**
 * Registered for workbench startup, so the plug-in activator runs early through getDefault().
 */
public class RMWStartup implements IStartup
{
	@Override
	public void earlyStartup() 
	{
		// Just to run the activator
		RMWEclipsePlugin.getDefault();
	}
}
