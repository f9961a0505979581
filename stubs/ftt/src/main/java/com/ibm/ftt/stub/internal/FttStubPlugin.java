/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.stub.internal;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.ibm.ftt.projects.core.logical.ILogicalProjectNature;

/**
 * The stand-in bundle's activator: its state location (where project natures and properties are
 * kept), its log, and the natures declared on its extension point.
 */
public class FttStubPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.ibm.ftt.stub"; //$NON-NLS-1$

	/** &lt;nature id="..." class="an ILogicalProjectNature"/&gt; elements. */
	public static final String NATURES_EXTENSION_POINT = PLUGIN_ID + ".logicalNatures"; //$NON-NLS-1$

	private static FttStubPlugin plugin;

	public FttStubPlugin() {
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static FttStubPlugin getDefault() {
		return plugin;
	}

	/** The bundle's state folder, or null outside a running platform. */
	static File getStateFolder() {
		FttStubPlugin p = plugin;
		if (p == null)
			return null;
		try {
			return p.getStateLocation().toFile();
		} catch (IllegalStateException e) {
			return null;
		}
	}

	/**
	 * A new instance of the nature class declared for the id, or null when none is declared.
	 */
	public static ILogicalProjectNature createNature(String natureId) throws CoreException {
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		if (registry == null)
			return null;
		for (IConfigurationElement element : registry.getConfigurationElementsFor(NATURES_EXTENSION_POINT)) {
			if (!natureId.equals(element.getAttribute("id"))) //$NON-NLS-1$
				continue;
			Object nature = element.createExecutableExtension("class"); //$NON-NLS-1$
			if (nature instanceof ILogicalProjectNature)
				return (ILogicalProjectNature) nature;
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, "The nature class of " + natureId //$NON-NLS-1$
					+ " is not an ILogicalProjectNature: " + nature.getClass().getName())); //$NON-NLS-1$
		}
		return null;
	}

	public static void log(String message, Throwable e) {
		FttStubPlugin p = plugin;
		if (p != null)
			p.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, message, e));
		else {
			System.err.println(message);
			if (e != null)
				e.printStackTrace();
		}
	}
}
