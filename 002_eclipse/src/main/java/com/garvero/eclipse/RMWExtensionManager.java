package com.garvero.eclipse;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.options.RMWGlobalOptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * The entities the Repository view can filter on.
 */
public class RMWExtensionManager {

	/**
	 * The root entities of the global options, keyed by entity name; empty when there are none or
	 * the options cannot be read.
	 */
	public static HashMap getFilterProviders() {
		HashMap providers = new HashMap();
		try {
			Set rootEntities = RMWGlobalOptions.getRootEntities();
			if (rootEntities != null)
				for (Iterator it = rootEntities.iterator(); it.hasNext();) {
					Object name = it.next();
					providers.put(name, name);
				}
		} catch (LegacyException e) {
			RMWEclipsePlugin.log(e);
		}
		return providers;
	}
}
