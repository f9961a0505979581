package com.garvero.eclipse;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

import com.garvero.cedarbridge.RMWRuntime;
import com.garvero.eclipse.model.RMWModel;

/**
 * The plug-in's activator: resource strings, images, the log, and the start and stop of the RMW
 * runtime and model. All COM work runs on the UI thread, so the runtime and the model are opened
 * there, once the workbench runs (RMWModel reaches the workbench when it is created).
 */
public class RMWEclipsePlugin extends AbstractUIPlugin {

	private static final String PLUGIN_ID = "com.garvero.eclipse";

	private static RMWEclipsePlugin plugin;

	private ResourceBundle resourceBundle;

	public RMWEclipsePlugin() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		resourceBundle = ResourceBundle.getBundle("com.garvero.eclipse.RMWEclipsePluginResources");
		PreferenceConstants.initializeDefaultValues(getPreferenceStore());
		Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
		display.asyncExec(() -> {
			try {
				RMWRuntime.Init();
				RMWModel.getRMWModel().openModel();
			} catch (Throwable e) {
				log("Cannot open the RMW model", e);
			}
		});
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		try {
			if (PlatformUI.isWorkbenchRunning())
				RMWModel.getRMWModel().closeModel();
			RMWRuntime.Close();
		} finally {
			plugin = null;
			super.stop(context);
		}
	}

	public static RMWEclipsePlugin getDefault() {
		return plugin;
	}

	public static String getPluginId() {
		return PLUGIN_ID;
	}

	public static IWorkspace getWorkspace() {
		return ResourcesPlugin.getWorkspace();
	}

	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		return window == null ? null : window.getActivePage();
	}

	/**
	 * The string of the key in the plug-in's resource bundle, or the key itself when it is missing.
	 */
	public static String getResourceString(String key) {
		ResourceBundle bundle = getDefault().getResourceBundle();
		try {
			return bundle != null ? bundle.getString(key) : key;
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public ResourceBundle getResourceBundle() {
		return resourceBundle;
	}

	/**
	 * The RMW installation folder: the preference when it is set, else the one the workbench reports.
	 */
	public String getRMWPath() {
		String path = getPreferenceStore().getString(PreferenceConstants.P_RMWPath);
		return path.length() > 0 ? path : RMWModel.getRMWModel().getRMWPath();
	}

	/**
	 * An image of the plug-in's icons folder, kept in its image registry.
	 */
	public ImageDescriptor getImageDescriptor(String path) {
		ImageRegistry registry = getImageRegistry();
		ImageDescriptor descriptor = registry.getDescriptor(path);
		if (descriptor == null) {
			descriptor = imageDescriptorFromPlugin(PLUGIN_ID, "icons/" + path.replace('\\', '/'));
			if (descriptor == null)
				descriptor = ImageDescriptor.getMissingImageDescriptor();
			registry.put(path, descriptor);
		}
		return descriptor;
	}

	public Image getImage(String path) {
		getImageDescriptor(path);
		return getImageRegistry().get(path);
	}

	public static void log(IStatus status) {
		getDefault().getLog().log(status);
	}

	public static void log(String message, Throwable e) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, IStatus.OK, message, e));
	}

	public static void log(Throwable e) {
		log(e.getMessage() == null ? e.toString() : e.getMessage(), e);
	}

	public static void log(String message) {
		log(new Status(IStatus.ERROR, PLUGIN_ID, message));
	}
}
