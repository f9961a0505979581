/*
 * Runs the plug-in's JUnit tests inside a live IDE. start looks up the standard IDE workbench
 * application in the extension registry and runs it on the calling thread. Meanwhile a daemon
 * thread waits for a workbench window, runs the tests, prints the failures and closes the
 * workbench. The result field carries the outcome back to start, which returns once the workbench
 * has closed.
 */
package com.garvero.eclipse.tests;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Starts the IDE workbench and, once its window is open, runs every *Test class of this bundle
 * (StartupTest first, before anything else touches the plug-in), prints "N passed, N failed",
 * closes the workbench and exits 1 when a test failed.
 */
public class TestApplication implements IApplication {

	/**
	 * Written by the test thread and read by start after the workbench returns; volatile makes
	 * that write visible. It stays null when runTests threw before finishing, which start treats
	 * as failure.
	 */
	private volatile Result result;

	public Object start(IApplicationContext context) throws Exception {
		IConfigurationElement ide = Platform.getExtensionRegistry()
				.getExtension("org.eclipse.core.runtime.applications", "org.eclipse.ui.ide.workbench")
				.getConfigurationElements()[0].getChildren("run")[0];
		IApplication workbench = (IApplication) ide.createExecutableExtension("class");
		// The thread must be started before workbench.start, because that call blocks until the
		// workbench closes.
		Thread runner = new Thread(this::runTests, "in-Eclipse tests");
		// Daemon, so a hung test cannot keep the JVM alive after the workbench exits.
		runner.setDaemon(true);
		runner.start();
		workbench.start(context);
		return result != null && result.wasSuccessful() ? EXIT_OK : Integer.valueOf(1);
	}

	private void runTests() {
		try {
			// Polls every 200 ms with no time limit.
			while (!PlatformUI.isWorkbenchRunning() || PlatformUI.getWorkbench().getWorkbenchWindowCount() == 0)
				Thread.sleep(200);
			JUnitCore junit = new JUnitCore();
			result = junit.run(testClasses());
			for (Failure f : result.getFailures())
				System.out.println("FAILED " + f.getTestHeader() + ": " + f.getTrace());
			System.out.println(result.getRunCount() - result.getFailureCount() + " passed, " + result.getFailureCount() + " failed");
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including a thrown error, so that start can return; the close is
			// handed to the display thread.
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> PlatformUI.getWorkbench().close());
		}
	}

	private Class<?>[] testClasses() throws ClassNotFoundException {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		List<Class<?>> classes = new ArrayList<>();
		// Added before the scan; the contains check below keeps it from being listed twice.
		classes.add(StartupTest.class);
		Enumeration<?> entries = bundle.findEntries("com/garvero", "*Test.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().toString();
			// Example: an entry ending in com/garvero/eclipse/tests/ViewsTest.class becomes
			// com.garvero.eclipse.tests.ViewsTest.
			String name = path.substring(path.indexOf("com/garvero")).replace(".class", "").replace('/', '.');
			Class<?> c = bundle.loadClass(name);
			if (!classes.contains(c))
				classes.add(c);
		}
		return classes.toArray(new Class<?>[0]);
	}

	public void stop() {
	}
}
