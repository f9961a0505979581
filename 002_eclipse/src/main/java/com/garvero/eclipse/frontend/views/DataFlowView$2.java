/*
 * Action that takes the first `TreeNode` in the view's tree selection and jumps to the source it
 * refers to. It parses an object name and an ID from the node's `Tag`, then looks up the
 * repository object, its `HCDatabase` and the matching `HCObject`. From the object's file name it
 * finds a second repository object whose `OriginalSource` or `Source` attribute names the file to
 * show. It publishes an `RMWElement` as the view's selection. It then reuses or opens an editor on
 * that file and selects the object's text range. Every looked-up object is closed and the database
 * freed at the end, whether or not the lookups succeeded.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.cedarbridge.hypercode.HCDatabase;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.RMWElement;
import com.garvero.eclipse.model.RMWModel;
import com.garvero.eclipse.model.RMWSystemFile;

import java.io.File;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.texteditor.ITextEditor;

final class DataFlowView$2 extends Action {
	final DataFlowView dataFlowView;

	DataFlowView$2(DataFlowView view) {
		this.dataFlowView = view;
	}

	public void run() {
		DataFlowView.TreeNode node;
		ISelection selection;
		Object obj;
		selection = dataFlowView.viewer.getSelection();
		obj = ((IStructuredSelection) selection).getFirstElement();
		// Anything other than a `TreeNode`, including an empty selection, makes the action do
		// nothing.
		if (obj instanceof DataFlowView.TreeNode) {
			String objName = "";
			String HCID = "";
			String sid = "";
			IRntObject rntobj = null;
			IRntObject robj = null;
			String eclipsefilename = "";
			HCDatabase curr_ctx = null;
			HCObject hcobj = null;
			Object fileInput = null;
			node = (DataFlowView.TreeNode) obj;
			// The `Tag` layout is one leading character, then newline-terminated fields; for
			// example `"Xmain\n12\n"` yields `objName` "main" and `HCID` "12". Any text after the
			// second newline is ignored.
			String val = node.Tag.substring(1);
			int x = val.indexOf("\n");
			objName = val.substring(0, x);
			val = val.substring(x + "\n".length());
			x = val.indexOf("\n");
			HCID = val.substring(0, x);
			val = val.substring(x + "\n".length());
			sid = dataFlowView.IC.ProgramSid(objName);
			try {
				rntobj = dataFlowView.IC.ws.getRepository().Object(sid);
				curr_ctx = dataFlowView.IC.ObjHCDB(sid);
				hcobj = curr_ctx.getHCObject(HCID);
				String hcfilename = hcobj.getFilename();
				File hcfile = new File(hcfilename);
				String hcname = hcfile.getName();
				// The extension keeps its dot, so "/src/PROG.cbl" gives ".cbl" and hcname
				// "PROG.cbl"; a name with no dot makes `substring` throw, which the catch below
				// logs.
				String ext = hcfilename.substring(hcfilename.lastIndexOf('.'));
				String hcentity = RMWUtil.getObjectType(ext);
				robj = dataFlowView.IC.ws.getRepository().FindObject(hcentity, hcname);
				eclipsefilename = robj.getStringAttr("OriginalSource");
				// `OriginalSource` names a project file, resolved relative to the project; only
				// when it is empty is `Source` used as a file outside the workspace. If both are
				// empty, `fileInput` stays null and no editor step runs.
				if (!eclipsefilename.equals("")) {
					String ipath = RMWUtil.getRelativePath(dataFlowView.IC.my_nature.getProject(), eclipsefilename);
					IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(dataFlowView.IC.my_nature.getProject());
					fileInput = provider.getFile(dataFlowView.IC.my_nature.getProject(), ipath);
				}
				else {
					eclipsefilename = robj.getStringAttr("Source");
					if (!eclipsefilename.equals("")) {
						fileInput = new RMWSystemFile(eclipsefilename, dataFlowView.IC.my_nature);
					}
				}
				// The selection is published even when no file could be resolved, carrying the
				// start offset of the object's text.
				RMWElement rmwe = new RMWElement(dataFlowView.IC.my_nature.getProjectFile(rntobj));
				rmwe.setFromSel(hcobj.getFromSel());
				dataFlowView.setSelection(new StructuredSelection(rmwe));
				if (robj != null) {
					robj.Close();
				}
				// Clearing the reference here stops the finally block from closing the same object
				// a second time.
				robj = null;
			}
			catch (Exception e) {
				RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("DataFlowView_create_action_error_msg"), e);
			}
			finally {
				if (robj != null) {
					robj.Close();
				}
				robj = null;
			}
			// `fileInput` is only assigned after `hcobj` is obtained, so `hcobj` is non-null for
			// the whole editor block.
			if (fileInput != null) {
				IEditorPart editorpart = null;
				IWorkbenchPage p = RMWEclipsePlugin.getActivePage();
				if (p != null) {
					IEditorReference[] editors = p.getEditorReferences();
					// The loop resets `editorpart` to null after each non-matching editor, so it
					// is non-null after the loop only when the loop broke on an editor whose input
					// equals the file.
					for (int i = 0; i < editors.length; i++) {
						editorpart = editors[i].getEditor(false);
						Object editorfile = RMWModel.getRMWModel().checkEditorInput(editorpart);
						if (editorfile != null && editorfile.equals(fileInput)) {
							break;
						}
						editorpart = null;
					}
					if (editorpart != null) {
						p.bringToTop(editorpart);
					}
				}
				// A PartInitException from openEditor is logged, leaving editorpart null, so
				// nothing is revealed.
				if (editorpart == null) {
					if (p != null) {
						try {
							editorpart = RMWModel.getRMWModel().openEditor(p, fileInput, false);
						}
						catch (PartInitException e) {
							RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("DataFlowView_create_action_error_msg"), e);
						}
					}
				}
				if (editorpart != null) {
					if (editorpart instanceof ITextEditor) {
						ITextEditor ite = (ITextEditor) editorpart;
						try {
							// The end offset is inclusive: `fromSel` 100 and `toSel` 109 give a
							// length of 10.
							ite.selectAndReveal(hcobj.getFromSel(), hcobj.getToSel() - hcobj.getFromSel() + 1);
						}
						catch (HCException e) {
							RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("DataFlowView_create_action_error_msg"), e);
						}
					}
				}
			}
			// A failure while freeing the database is swallowed so that `hcobj` and `rntobj` below
			// still get closed.
			try {
				if (curr_ctx != null) {
					curr_ctx.Free();
				}
			}
			catch (Exception e) {
			}
			if (hcobj != null) {
				hcobj.Close();
			}
			if (rntobj != null) {
				rntobj.Close();
			}
			curr_ctx = null;
			hcobj = null;
			rntobj = null;
		}
	}
}
