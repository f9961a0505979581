package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.garvero.eclipse.model.RMWModel;
import com.garvero.zosbridge.model.RMWzOSModel;
import com.garvero.zosbridge.nature.RMWzOSNature;
import com.ibm.ftt.projects.core.logical.ILogicalFile;
import com.ibm.ftt.projects.core.logical.ILogicalProject;
import com.ibm.ftt.projects.core.logical.LogicalProjectRegistry;
import com.ibm.ftt.projects.core.logical.LogicalPropertyManager;
import com.ibm.ftt.resources.core.IMarkerFactory;

public class ZosTest {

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

	@Test
	public void providerAnswersForALogicalProjectAndUnlinkClearsIt() throws Exception {
		ILogicalProject p = logicalProject("ZLINKED", "PROG1.cbl", "       IDENTIFICATION DIVISION.\n");
		p.addNatureId(RMWzOSNature.ID);
		LogicalPropertyManager.getManager().setPersistentProperty(p, "RMWWorkspacePath", "/tmp/rmw/Demo.rwp");
		LogicalPropertyManager.getManager().setPersistentProperty(p, "RMWProjectName", "Demo");
		ILogicalFile file = (ILogicalFile) p.findMember(new Path("PROG1.cbl"));
		IMarkerFactory.eINSTANCE.createMarker(file, "E001-Undefined paragraph", "E001", IMarker.SEVERITY_ERROR, 1);
		IFile mirror = ResourcesPlugin.getWorkspace().getRoot().getProject("zOS-ZLINKED").getFile("ZLINKED/PROG1.cbl");
		assertEquals(1, mirror.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length);

		assertTrue(RMWModel.getRMWModel().getProjectProvider(p) instanceof RMWzOSModel);
		assertEquals("Demo", RMWModel.getRMWModel().getRMWNature(p).getRMWWorkspaceName());

		runMenuAction(p, "UnLink");
		assertFalse(p.hasNature(RMWzOSNature.ID));
		assertNull(LogicalPropertyManager.getManager().getPersistentProperty(p, "RMWWorkspacePath"));
		assertNull(LogicalPropertyManager.getManager().getPersistentProperty(p, "RMWProjectName"));
		assertEquals(0, mirror.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length);
		assertNull(RMWModel.getRMWModel().getRMWNature(p));
	}
}
