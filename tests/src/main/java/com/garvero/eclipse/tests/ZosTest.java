package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import com.garvero.eclipse.model.RMWModel;
import com.garvero.zosbridge.model.RMWzOSModel;
import com.garvero.zosbridge.nature.RMWzOSNature;
import com.ibm.ftt.projects.core.logical.ILogicalProject;
import com.ibm.ftt.projects.core.logical.LogicalProjectRegistry;
import com.ibm.ftt.projects.core.logical.LogicalPropertyManager;

public class ZosTest {

	/** Ui.BAD as a user saves it: a PERFORM of a missing paragraph at line 6. */
	static final String BAD = "       " + String.join("\n       ", Ui.BAD) + "\n";

	static final String GOOD = BAD.replace("PERFORM NO-SUCH-PARA", "DISPLAY 'END'");

	static ILogicalProject logicalProject(String name, String file, String source) throws Exception {
		File root = Files.createTempDirectory("zos").toFile();
		new File(root, name).mkdirs();
		Files.write(new File(root, name + "/" + file).toPath(), source.getBytes());
		System.setProperty(LogicalProjectRegistry.PROJECTS_PROPERTY, root.getPath());
		return LogicalProjectRegistry.projectRegistryInstance.find(name);
	}

	/** Runs the action of the RMW menu on the project as selected in the host's z/OS Projects view. */
	static void runMenuAction(ILogicalProject project, String label) throws Exception {
		Ui.sync(() -> {
			IViewPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView("com.ibm.ftt.stub.projectsView");
			Viewer viewer = (Viewer) view.getSite().getSelectionProvider();
			viewer.refresh();
			viewer.setSelection(new StructuredSelection(project));
			Menu menu = viewer.getControl().getMenu();
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem item : menu.getItems())
				if ("RMW".equals(item.getText())) {
					item.getMenu().notifyListeners(SWT.Show, new Event());
					for (MenuItem action : item.getMenu().getItems())
						if (label.equals(action.getText()))
							action.notifyListeners(SWT.Selection, new Event());
				}
			menu.notifyListeners(SWT.Hide, new Event());
			return null;
		});
	}

	/** Runs the menu action whose dialog then opens, and presses the button of the dialog of that title. */
	static void runMenuDialog(ILogicalProject project, String label, String title, String button) throws Exception {
		Ui.display().asyncExec(() -> {
			try {
				runMenuAction(project, label);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		Shell dialog = null;
		for (int i = 0; i < 50 && dialog == null; i++) {
			Thread.sleep(200);
			dialog = Ui.sync(() -> {
				for (Shell s : Ui.display().getShells())
					if (s.isVisible() && title.equals(s.getText()))
						return s;
				return null;
			});
		}
		assertNotNull(title, dialog);
		Shell shell = dialog;
		Ui.sync(() -> {
			Ui.find(shell, Button.class, button).notifyListeners(SWT.Selection, new Event());
			return null;
		});
		Ui.idle();
	}

	/** The project of BAD.cbl holding the source, linked by RMW > Link... to a new workspace of its name. */
	static ILogicalProject linked(String name, String source) throws Exception {
		ILogicalProject p = logicalProject(name, "BAD.cbl", source);
		runMenuDialog(p, "Link...", "Link Project to RMW Workspace", "&Finish");
		return p;
	}

	/** The problems of BAD.cbl, on its file in the stand-in's workspace project (made with the first marker). */
	static IMarker[] problems(ILogicalProject p) throws Exception {
		IFile f = ResourcesPlugin.getWorkspace().getRoot().getProject("zOS-" + p.getName()).getFile(p.getName() + "/BAD.cbl");
		return f.exists() ? f.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO) : new IMarker[0];
	}

	/** The local file of the project's BAD.cbl. */
	static File source(ILogicalProject p) {
		return new File(LogicalProjectRegistry.getRootFolders().get(0), p.getName() + "/BAD.cbl");
	}

	/** Later tests see no logical projects (a linked one counts as an RMW project). */
	@After
	public void dropTheLogicalProjects() {
		System.clearProperty(LogicalProjectRegistry.PROJECTS_PROPERTY);
	}

	/** Link makes the missing workspace, links the project to it and synchronizes it: the mistake is marked at its line. */
	@Test
	public void linkMakesTheWorkspaceAndSynchronizes() throws Exception {
		ILogicalProject p = linked("ZLINK", BAD);
		assertTrue(p.hasNature(RMWzOSNature.ID));
		assertTrue(new File(LogicalPropertyManager.getManager().getPersistentProperty(p, "RMWWorkspacePath")).isFile());
		assertEquals("ZLINK", LogicalPropertyManager.getManager().getPersistentProperty(p, "RMWProjectName"));
		assertEquals(1, problems(p).length);
		assertEquals(6, problems(p)[0].getAttribute(IMarker.LINE_NUMBER, 0));
	}

	/** Synchronize by time stamp sends a program changed since the last one, through the catalog's Temp folder. */
	@Test
	public void synchronizeMarksAChangedProgram() throws Exception {
		ILogicalProject p = linked("ZSYNC", GOOD);
		assertEquals(0, problems(p).length);
		Files.write(source(p).toPath(), BAD.getBytes());
		runMenuDialog(p, "Synchronize...", "Synchronize with the RMW Repository", IDialogConstants.OK_LABEL);
		assertEquals(1, problems(p).length);
		assertEquals(6, problems(p)[0].getAttribute(IMarker.LINE_NUMBER, 0));
		String rwp = LogicalPropertyManager.getManager().getPersistentProperty(p, "RMWWorkspacePath");
		File catalog = new File(rwp.substring(0, rwp.lastIndexOf('.')));
		assertTrue(new File(catalog, "reg.eclipse.txt").isFile());
		assertFalse(new File(catalog, "Temp/ZSYNC").exists());
	}

	/** Verify All sends every file, also one whose time stamp has not changed. */
	@Test
	public void verifyAllMarksTheMistake() throws Exception {
		ILogicalProject p = linked("ZVERIFY", GOOD);
		long stamp = source(p).lastModified();
		Files.write(source(p).toPath(), BAD.getBytes());
		source(p).setLastModified(stamp);
		runMenuAction(p, "Verify All");
		Ui.idle();
		assertEquals(6, problems(p)[0].getAttribute(IMarker.LINE_NUMBER, 0));
	}

	@Test
	public void providerAnswersForALinkedProjectAndUnlinkClearsIt() throws Exception {
		ILogicalProject p = linked("ZLINKED", BAD);
		assertEquals(1, problems(p).length);
		assertTrue(RMWModel.getRMWModel().getProjectProvider(p) instanceof RMWzOSModel);
		assertEquals("ZLINKED", RMWModel.getRMWModel().getRMWNature(p).getRMWWorkspaceName());

		runMenuAction(p, "UnLink");
		assertFalse(p.hasNature(RMWzOSNature.ID));
		assertNull(LogicalPropertyManager.getManager().getPersistentProperty(p, "RMWWorkspacePath"));
		assertNull(LogicalPropertyManager.getManager().getPersistentProperty(p, "RMWProjectName"));
		assertEquals(0, problems(p).length);
		assertNull(RMWModel.getRMWModel().getRMWNature(p));
	}
}
