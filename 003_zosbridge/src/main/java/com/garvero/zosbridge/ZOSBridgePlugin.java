package com.garvero.zosbridge;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the z/OS bridge: its resource strings and its log. The bridge's model
 * (RMWzOSModel) is created by com.garvero.eclipse through the extension point
 * com.garvero.eclipse.rmwmodel, so nothing else starts here.
 */
public class ZOSBridgePlugin extends AbstractUIPlugin {

	private static final String PLUGIN_ID = "com.garvero.zosbridge"; //$NON-NLS-1$

	private static ZOSBridgePlugin plugin;

	private ResourceBundle resourceBundle;

	public ZOSBridgePlugin() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		try {
			resourceBundle = ResourceBundle.getBundle("com.garvero.zosbridge.ZOSBridgePluginResources"); //$NON-NLS-1$
		} catch (MissingResourceException e) {
			resourceBundle = null;
			log(e);
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		try {
			plugin = null;
		} finally {
			super.stop(context);
		}
	}

	public static ZOSBridgePlugin getDefault() {
		return plugin;
	}

	/**
	 * The string of the key in the plug-in's resource bundle, or the key itself when it is missing.
	 */
	public static String getResourceString(String key) {
		ResourceBundle bundle = getDefault() == null ? null : getDefault().getResourceBundle();
		try {
			return bundle != null ? bundle.getString(key) : key;
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	public static void log(Throwable e) {
		String message = e.getMessage() == null ? e.toString() : e.getMessage();
		Status status = new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, message, e);
		ZOSBridgePlugin p = getDefault();
		if (p != null)
			p.getLog().log(status);
		else
			e.printStackTrace();
	}
}
