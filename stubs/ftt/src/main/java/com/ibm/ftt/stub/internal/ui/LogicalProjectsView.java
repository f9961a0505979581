/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.stub.internal.ui;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;

import com.ibm.ftt.projects.core.logical.ILogicalContainer;
import com.ibm.ftt.projects.core.logical.ILogicalFile;
import com.ibm.ftt.projects.core.logical.ILogicalProject;
import com.ibm.ftt.projects.core.logical.ILogicalResource;
import com.ibm.ftt.projects.core.logical.LogicalProjectRegistry;
import com.ibm.ftt.stub.internal.ProjectStore;
import com.ibm.ftt.ui.actions.core.EditorOpener;

/**
 * The host IDE's view of its projects: the logical projects with their folders and files. Its
 * selection is the workbench's, and its context menu (with an "additions" group) takes the popup
 * actions contributed on logical resources. A project's label shows its natures; double-click
 * opens a file. "Refresh" reads the project folders again.
 */
public class LogicalProjectsView extends ViewPart {

	public static final String ID = "com.ibm.ftt.stub.projectsView"; //$NON-NLS-1$

	private TreeViewer viewer;

	private final Runnable storeListener = this::refreshLater;

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ContentProvider());
		viewer.setLabelProvider(new Labels());
		viewer.setInput(LogicalProjectRegistry.projectRegistryInstance);
		getSite().setSelectionProvider(viewer);

		MenuManager menuManager = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuManager.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		viewer.getControl().setMenu(menuManager.createContextMenu(viewer.getControl()));
		getSite().registerContextMenu(menuManager, viewer);

		viewer.addDoubleClickListener(event -> {
			Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
			if (element instanceof ILogicalFile)
				openFile((ILogicalFile) element);
			else if (element != null)
				viewer.setExpandedState(element, !viewer.getExpandedState(element));
		});

		Action refresh = new Action("Refresh") { //$NON-NLS-1$
			@Override
			public void run() {
				refresh();
			}
		};
		refresh.setToolTipText("Read the logical project folders again"); //$NON-NLS-1$
		getViewSite().getActionBars().getToolBarManager().add(refresh);

		ProjectStore.addListener(storeListener);
		updateDescription();
	}

	private void openFile(ILogicalFile file) {
		try {
			EditorOpener.getInstance().open(file);
		} catch (PartInitException e) {
			ErrorDialog.openError(getSite().getShell(), "Open", "Cannot open " + file, e.getStatus()); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void refresh() {
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.refresh();
			updateDescription();
		}
	}

	private void refreshLater() {
		if (viewer != null && !viewer.getControl().isDisposed())
			viewer.getControl().getDisplay().asyncExec(this::refresh);
	}

	private void updateDescription() {
		List<String> roots = LogicalProjectRegistry.getRootFolders().stream().map(Object::toString)
				.collect(Collectors.toList());
		setContentDescription(roots.isEmpty()
				? "No logical projects: start with -D" + LogicalProjectRegistry.PROJECTS_PROPERTY //$NON-NLS-1$
						+ "=<folder>; each subfolder is a logical project." //$NON-NLS-1$
				: "Logical projects in " + String.join(", ", roots)); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		ProjectStore.removeListener(storeListener);
		super.dispose();
	}

	private static class ContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object input) {
			return ((LogicalProjectRegistry) input).getProjects();
		}

		@Override
		public Object[] getChildren(Object element) {
			return element instanceof ILogicalContainer ? ((ILogicalContainer) element).members() : new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			return element instanceof ILogicalResource ? ((ILogicalResource) element).getLogicalParent() : null;
		}

		@Override
		public boolean hasChildren(Object element) {
			return element instanceof ILogicalContainer && ((ILogicalContainer) element).members().length > 0;
		}
	}

	private static class Labels extends LabelProvider {

		@Override
		public String getText(Object element) {
			if (!(element instanceof ILogicalResource))
				return super.getText(element);
			String name = ((ILogicalResource) element).getName();
			if (element instanceof ILogicalProject) {
				List<String> natures = ProjectStore.of(name).getNatureIds();
				if (!natures.isEmpty())
					return name + "  [" + String.join(", ", natures) + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			return name;
		}

		@Override
		public Image getImage(Object element) {
			ISharedImages images = PlatformUI.getWorkbench().getSharedImages();
			if (element instanceof ILogicalProject)
				return images.getImage(IDE.SharedImages.IMG_OBJ_PROJECT);
			if (element instanceof ILogicalContainer)
				return images.getImage(ISharedImages.IMG_OBJ_FOLDER);
			return images.getImage(ISharedImages.IMG_OBJ_FILE);
		}
	}
}
