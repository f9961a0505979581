/*
 * Checks that startup alone activated the plug-in, then that its resource strings, preference
 * defaults, extension-to-type map and image registry answer. The test only polls the bundle state
 * and never starts the bundle itself, which is why TestApplication runs it before any other class.
 */
package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;

import com.garvero.eclipse.PreferenceConstants;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWUtil;

public class StartupTest {

	/** Runs first: nothing but the workbench's startup of RMWStartup may have started the plug-in. */
	@Test
	public void pluginStartsFromStartupAndAnswers() throws Exception {
		Bundle bundle = Platform.getBundle(RMWEclipsePlugin.getPluginId());
		// Polls up to 150 times at 200 ms (about 30 seconds) for activation; if it never comes,
		// the assertion below fails.
		for (int i = 0; i < 150 && bundle.getState() != Bundle.ACTIVE; i++)
			Thread.sleep(200);
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertEquals("RMW", RMWEclipsePlugin.getResourceString("ClipperSearchPage_mode"));
		// An unknown key comes back as the key itself, not null.
		assertEquals("no.such.key", RMWEclipsePlugin.getResourceString("no.such.key"));
		assertTrue(PreferenceConstants.getPreferenceStore().getDefaultBoolean(PreferenceConstants.LINK_REPOSITORY_VIEW_TO_EDITOR));
		// the defaults of data/maps.xml map file extensions to entity types
		assertEquals("COBOL", RMWUtil.getObjectType("CBL"));
		// A leading dot and lower case still match, as "CBL" does.
		assertEquals("COPYBOOK", RMWUtil.getObjectType(".cpy"));
		assertNull(RMWUtil.getObjectType("txt"));
		assertNotEquals(null, RMWEclipsePlugin.getDefault().getImage("Repository/COBOL.gif"));
	}
}
