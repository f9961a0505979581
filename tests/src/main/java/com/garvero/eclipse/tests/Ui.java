package com.garvero.eclipse.tests;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

/** What the tests share: running on the UI thread, finding widgets, making projects. */
final class Ui {

	static <T> T sync(Callable<T> job) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> error = new AtomicReference<>();
		display().syncExec(() -> {
			try {
				result.set(job.call());
			} catch (Throwable e) {
				error.set(e);
			}
		});
		if (error.get() instanceof Exception)
			throw (Exception) error.get();
		if (error.get() != null)
			throw (Error) error.get();
		return result.get();
	}

	static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** Lets the UI thread handle what is queued. */
	static void drain() throws Exception {
		sync(() -> {
			while (display().readAndDispatch())
				;
			return null;
		});
	}

	/** The first control below root of the type whose text is text (any text when null). */
	static <T extends Widget> T find(Control root, Class<T> type, String text) {
		if (type.isInstance(root) && (text == null || text.equals(textOf(root))))
			return type.cast(root);
		if (root instanceof Composite)
			for (Control c : ((Composite) root).getChildren()) {
				T found = find(c, type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The control just after the one of that type and text, in the same parent. */
	static Control after(Control root, Class<? extends Control> type, String text) {
		Control c = find(root, type, text);
		Control[] siblings = c.getParent().getChildren();
		for (int i = 0; i < siblings.length - 1; i++)
			if (siblings[i] == c)
				return siblings[i + 1];
		return null;
	}

	private static String textOf(Widget w) {
		try {
			return (String) w.getClass().getMethod("getText").invoke(w);
		} catch (ReflectiveOperationException e) {
			return w instanceof Item ? ((Item) w).getText() : null;
		}
	}

	static IProject project(String name, String... natures) throws CoreException {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (!p.exists())
			p.create(null);
		p.open(null);
		if (natures.length > 0) {
			IProjectDescription d = p.getDescription();
			d.setNatureIds(natures);
			p.setDescription(d, null);
		}
		return p;
	}
}
