package com.garvero.eclipse.frontend.views;

import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.model.HCContext;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.RMWModel;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;

/**
 * Needs an active page and editor. If the editor's file is the context file, the tree is refreshed
 * in place and keeps its expansion; otherwise it is rebuilt. The objects at the caret are then
 * selected again. For the RepositoryView, it runs the view's refresh with a busy cursor.
 */
final class RefreshAction extends Action {
		final ProgramContextView view;
		final RepositoryView repositoryView;
		
		RefreshAction(ProgramContextView view, String string){
			super(string);
			this.view = view;
			this.repositoryView = null;
		}
		RefreshAction(RepositoryView repositoryView){
			super();
			this.view = null;
			this.repositoryView = repositoryView;
		}
		public void run() {
			if (repositoryView != null) {
				// Runs the view refresh synchronously, showing a busy cursor on the current thread's
				// display.
				BusyIndicator.showWhile(null, repositoryView.new RefreshContents());
				return;
			}
			IWorkbenchPage p;
			int offset;
			p = RMWEclipsePlugin.getActivePage();
			IEditorPart editor = p.getActiveEditor();
			Object editorfile = RMWModel.getRMWModel().checkEditorInput(editor);
			IProjectInfoProvider provider= RMWModel.getRMWModel().getProjectProvider(editorfile);	
			HCContext.FileInfo contextfile=
				view.ctx == null ? null : view.ctx.getFileInfo(provider.getProjectRelativePath(editorfile).toOSString().toLowerCase());	 //$NON-NLS-1$		
			if (contextfile != null && contextfile.getIFile().equals(editorfile)){
				view.refresh(view.ctx.getFile());
			}
			else {
				view.viewer.getControl().setRedraw(false);
				view.viewer.setInput(view.getHCContent(editorfile));
				view.viewer.expandToLevel(2);				
				view.viewer.getControl().setRedraw(true);	
			}		
			ISelectionProvider sel = editor.getSite().getSelectionProvider();
			if (sel != null) {
				ISelection selection = sel.getSelection();
				if (selection instanceof ITextSelection) {
					offset = ((ITextSelection)selection).getOffset();
					view.setSelection(provider.getProjectRelativePath(editorfile).toOSString().toLowerCase(), offset);
				}
			}			
		}
	}
