package com.garvero.eclipse.tests;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.navigator.CommonNavigator;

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

	static final String NATURE = "com.garvero.eclipse.RMWNature";

	/** A project made by the wizard File > New > Project... > RMW > RMW Project, on the workspace file rwp. */
	static IProject rmwProject(String name, String rwp) throws Exception {
		sync(() -> {
			IWorkbenchWizard wizard = PlatformUI.getWorkbench().getNewWizardRegistry()
					.findWizard("com.garvero.eclipse.frontend.wizards.RMWNewProjectWizard").createWizard();
			wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
			dialog.setBlockOnOpen(false);
			dialog.open();
			((Text) after(dialog.getShell(), Label.class, "Project name:")).setText(name);
			((Text) after(dialog.getShell(), Label.class, "Workspace file:")).setText(rwp);
			find(dialog.getShell(), Button.class, "&Finish").notifyListeners(SWT.Selection, new Event());
			return null;
		});
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	/** A project made by the wizard on a new workspace of the same name. */
	static IProject rmwProject(String name) throws Exception {
		return rmwProject(name, ResourcesPlugin.getWorkspace().getRoot().getLocation() + "/RMWRepos/" + name + ".rwp");
	}

	static String property(IProject p, String key) throws CoreException {
		return p.getPersistentProperty(new QualifiedName("com.garvero.eclipse", key));
	}

	/** The workspace's catalog folder: the .rwp file's path without its extension. */
	static String catalog(IProject p) throws CoreException {
		String rwp = property(p, "RMWWorkspacePath");
		return rwp.substring(0, rwp.lastIndexOf('.'));
	}

	/** A COBOL program with a PERFORM of a missing paragraph at line 6, column 20. */
	static final String[] BAD = { "IDENTIFICATION DIVISION.", "PROGRAM-ID. BAD.", "PROCEDURE DIVISION.", "MAIN-PARA.",
			"    DISPLAY 'START'", "    PERFORM NO-SUCH-PARA", "    STOP RUN." };

	/** Writes the file as a user saves it: sequence area blank, code from column 8. */
	static IFile cobol(IProject p, String name, String... code) throws CoreException {
		StringBuilder text = new StringBuilder();
		for (String line : code)
			text.append("       ").append(line).append('\n');
		IFile f = p.getFile(name);
		if (f.exists())
			f.setContents(new ByteArrayInputStream(text.toString().getBytes()), true, false, null);
		else
			f.create(new ByteArrayInputStream(text.toString().getBytes()), true, null);
		return f;
	}

	static IMarker[] problems(IResource r) throws CoreException {
		return r.findMarkers("com.garvero.eclipse.RMWProblemMarker", false, IResource.DEPTH_INFINITE);
	}

	/** Waits until the builds and the plug-in's jobs (synchronize, verify) are done. */
	static void idle() throws Exception {
		long end = System.currentTimeMillis() + 120_000;
		do {
			Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
			Thread.sleep(300);
		} while (System.currentTimeMillis() < end && Arrays.stream(Job.getJobManager().find(null))
				.anyMatch(j -> j.getClass().getName().startsWith("com.garvero") || j.belongsTo(ResourcesPlugin.FAMILY_AUTO_BUILD)));
	}

	static void autoBuild(boolean on) throws CoreException {
		IWorkspaceDescription d = ResourcesPlugin.getWorkspace().getDescription();
		d.setAutoBuilding(on);
		ResourcesPlugin.getWorkspace().setDescription(d);
	}

	/** Deletes the projects with their files once their jobs are done, so later tests start without them. */
	static void delete(IProject... projects) throws Exception {
		idle();
		for (IProject p : projects)
			p.delete(true, true, null);
	}

	/** The texts of the menu's items as it is shown; runs the one named action, if any. */
	static List<String> menu(Menu menu, String action) {
		menu.notifyListeners(SWT.Show, new Event());
		List<String> texts = new ArrayList<>();
		for (MenuItem item : menu.getItems()) {
			texts.add(item.getText());
			if (item.getText().equals(action))
				item.notifyListeners(SWT.Selection, new Event());
		}
		menu.notifyListeners(SWT.Hide, new Event());
		return texts;
	}

	/** The items of the project's context menu RMW in the Project Explorer; runs the one named action, if any. */
	static List<String> rmwMenu(IProject p, String action) throws Exception {
		return sync(() -> {
			CommonNavigator nav = (CommonNavigator) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView("org.eclipse.ui.navigator.ProjectExplorer");
			nav.getCommonViewer().refresh();
			nav.getCommonViewer().setSelection(new StructuredSelection(p), true);
			Menu menu = nav.getCommonViewer().getControl().getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			List<String> texts = new ArrayList<>();
			for (MenuItem item : menu.getItems())
				if ("RMW".equals(item.getText()))
					texts.addAll(menu(item.getMenu(), action));
			menu.notifyListeners(SWT.Hide, new Event());
			return texts;
		});
	}
}
