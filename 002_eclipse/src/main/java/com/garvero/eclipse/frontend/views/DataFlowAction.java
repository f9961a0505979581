/*
 * Sends the first selected node of ProgramContextView to DataFlowView. It looks up the RMW nature
 * of the view's context file, opens or activates the data flow view by its ID, and adds the node's
 * HCObject, its object ID and that nature. A context file without a nature makes the action do
 * nothing. A failure to open the view or to add the object is logged and not rethrown.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.model.HyperviewElement;
import com.garvero.eclipse.model.RMWModel;
import com.garvero.eclipse.nature.RMWNature;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

final class DataFlowAction extends Action {
	final ProgramContextView view;
	
	DataFlowAction(ProgramContextView view, String string){
		super(string);
		this.view = view;
	}
	
	public void run() {
		ISelection selection = view.viewer.getSelection();
		Object obj = ((IStructuredSelection)selection).getFirstElement();
		Object file = view.ctx.getFile();
		RMWNature rmwnature = RMWModel.getRMWModel().getRMWNature(file);
		// The nature is one of the values passed to add, so the whole step depends on it.
		if (rmwnature != null){
			IWorkbenchWindow window= view.getSite().getWorkbenchWindow();
			IWorkbenchPage activepage= window.getActivePage();
			IViewPart dataFlowView= null;
			try {
				dataFlowView= activepage.showView("com.garvero.eclipse.frontend.views.DataFlowView"); //$NON-NLS-1$
			} catch (PartInitException e) {
				RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("ProgramContextView_createActions_PartInitException_logmsg"), e); //$NON-NLS-1$
			}
			// dataFlowView stays null only after the logged PartInitException. A view of any other
			// type is skipped.
			if (dataFlowView != null && dataFlowView instanceof com.garvero.eclipse.frontend.views.DataFlowView) {
				DataFlowView viewDataFlow = (DataFlowView)dataFlowView; 
				// The first element is cast to HyperviewElement, the type the view's content
				// provider supplies.
				HyperviewElement he = (HyperviewElement)obj;
				try {
					viewDataFlow.add(he.getHCObject(), he.getRntObjectID(), rmwnature);
				} catch (DataFlowViewException e) {
					RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("ProgramContextView_createActions_DataFlowViewException_logmsg"), e); //$NON-NLS-1$
				}
			}
		}
	}
}
