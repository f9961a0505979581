/*
 * Opens the resource of each selected RepositoryView tree node in an editor through RMWModel. For
 * nodes with an hc id and an RMW nature, it also moves the caret to that object's offset, read
 * from the HCContext database of the node's source file. Nodes without a resource are skipped. An
 * editor that fails to open is logged and the loop goes on.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.model.HCContext;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.RMWModel;

import java.util.Iterator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.texteditor.ITextEditor;

final class OpenInEditorAction extends Action
{
	final RepositoryView repositoryView;
	OpenInEditorAction(RepositoryView repositoryView)
	{
		super();
		this.repositoryView = repositoryView;
	}
	public void run()
	{
		IStructuredSelection selection = (IStructuredSelection)  repositoryView.viewer.getSelection();
		if (!selection.isEmpty())
		{
			for (Iterator it = selection.iterator();it.hasNext();)
			{
				// Every selected element must be a TreeNode; the cast fails on anything else.
				RepositoryView.TreeNode tn = (RepositoryView.TreeNode) it.next();
				Object o = tn.getResource();
				if (o != null)
				{
					try
					{
						IEditorPart ed = RMWModel.getRMWModel().openEditor(RMWEclipsePlugin.getActivePage(), o,true);
						if (tn.hcId != null && tn.getRMWNature() != null)
						{
							try
							{
								Object prj = tn.getRMWNature().getProject();
								IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(prj);
								Object file = provider.getFile(prj, tn.source);
								HCContext ctx = null;
								// Positioning needs both an hc database for the file and an
								// ITextEditor; otherwise the editor stays open where it is.
								if ((ctx=new HCContext(file)).getDB() != null && ed instanceof ITextEditor)
								{
									HCObject hcObj = ctx.getDB().getHCObject(tn.hcId);
									// Length 0 puts the caret at the object's start offset without
									// selecting text.
									if (hcObj != null)
										((ITextEditor)ed).selectAndReveal(hcObj.getFromSel(),0);
								}
							}
							catch (LegacyException ignore)
							{
							}
						}
					}
					catch (PartInitException e)
					{
						RMWEclipsePlugin.log(e);
					}
				}
			}
		}
	}
}
