/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.stub.internal.ui;

import java.io.File;
import java.net.URI;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.editors.text.TextEditor;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;

import com.ibm.ftt.projects.core.logical.ILogicalFile;
import com.ibm.ftt.stub.internal.FttStubPlugin;
import com.ibm.ftt.stub.internal.LocalFile;
import com.ibm.ftt.stub.internal.WorkspaceMirror;
import com.ibm.ftt.ui.os390editors.api.IOS390Editor;

/**
 * The text editor EditorOpener opens logical files in: on their workspace file (so it shows their
 * markers), or on the local file when that cannot be had.
 */
public class LogicalFileEditor extends TextEditor implements IOS390Editor {

	public static final String ID = FttStubPlugin.PLUGIN_ID + ".editor"; //$NON-NLS-1$

	@Override
	public Object getFileResource() {
		IEditorInput input = getEditorInput();
		File file = null;
		if (input instanceof IFileEditorInput) {
			IPath location = ((IFileEditorInput) input).getFile().getLocation();
			if (location != null)
				file = location.toFile();
		} else if (input instanceof IURIEditorInput) {
			URI uri = ((IURIEditorInput) input).getURI();
			if (uri != null && "file".equals(uri.getScheme())) //$NON-NLS-1$
				file = new File(uri);
		}
		return file == null ? null : WorkspaceMirror.findLogicalFile(file);
	}

	/** Opens the file in this editor on the active page; does nothing without one. */
	public static void open(ILogicalFile file) throws PartInitException {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window == null ? null : window.getActivePage();
		if (page == null || !(file instanceof LocalFile))
			return;
		LocalFile local = (LocalFile) file;
		IFile workspaceFile = null;
		try {
			workspaceFile = WorkspaceMirror.getFile(local, true);
		} catch (CoreException e) {
			FttStubPlugin.log("No workspace file for " + file + "; opening the local file", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (workspaceFile != null && workspaceFile.exists())
			IDE.openEditor(page, workspaceFile, ID, true);
		else
			page.openEditor(new FileStoreEditorInput(EFS.getLocalFileSystem().fromLocalFile(local.getLocation())), ID, true);
	}
}
