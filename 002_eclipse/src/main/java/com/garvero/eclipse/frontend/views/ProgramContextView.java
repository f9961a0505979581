/*
 * Shows a tree of HyperCode objects for the file in the active editor and keeps it in step with
 * editor selections. getHCContent replaces the shared ctx and builds a root element from the
 * database roots. The content provider then loads child objects lazily, when the tree asks for
 * them. Editor activation and post-selection events pass through selectionChanged and
 * setSelectionFromEditor into setSelection, which rebuilds the tree when the file changes and then
 * expands and selects the objects at the caret offset. fProcessSelectionEvents and fLinkedToEditor
 * gate that path. Model change events for the context file trigger refresh, which rebuilds the
 * tree and restores expanded and selected nodes by caption.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.hypercode.HCEntity;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.hypercode.HCQuery;
import com.garvero.cedarbridge.hypercode.HCRelEnd;
import com.garvero.cedarbridge.util.RCollection;
import com.garvero.eclipse.PreferenceConstants;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.model.HCContext;
import com.garvero.eclipse.model.HyperviewElement;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.IRMWElement;
import com.garvero.eclipse.model.IRMWElementChangedListener;
import com.garvero.eclipse.model.RMWElementChangedEvent;
import com.garvero.eclipse.model.RMWModel;

import java.util.HashMap;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.part.ViewPart;

public class ProgramContextView 
	extends ViewPart
	implements ISelectionListener, IRMWElementChangedListener {
	  /**
	   * A single shared empty array is returned when a node has no children or loading them fails,
	   * so the viewer never gets null from getChildren.
	   */
	  private final Object[] NO_CHILDREN = new Object[0];

	public static final String ID =
		"com.garvero.eclipse.frontend.views.ProgramContextView";

	/**
	 * Created in createPartControl and set to null in dispose. A null value therefore marks a part
	 * with no live control, and saveState and elementChanged test for it.
	 */
	TreeViewer viewer;
	/**
	 * Package-visible so that DataFlowMenuAction can run it.
	 */
	Action dfAction;
	private Action clickAction;
	private Action refreshAction;
	private Action fLinkingAction;
	private Action fFiltersAction;
	/**
	 * Package-visible so that PropertiesMenuAction can run it.
	 */
	Action fPropertiesAction;
	/**
	 * Context of the file shown in the tree. Every getHCContent call replaces it, a failed load
	 * sets it to null, and the action classes read it to map file names to file infos.
	 */
	HCContext ctx;

	/**
	 * Inner, not static, because creating children needs ctx.getObjectID() of the enclosing view.
	 */
	class ViewContentProvider implements ITreeContentProvider {
				
		ViewContentProvider() {
		}

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		public void dispose() {
		}
		/**
		 * The root element's children become the top-level rows. Any other input yields null.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof HyperviewElement)
				return ((HyperviewElement)inputElement).getChildren();
			else
				return null;
		}
		public Object [] getChildren(Object parent){
			if (parent instanceof HyperviewElement){
				HyperviewElement elem = (HyperviewElement)parent;
				try {
					HCObject hcobj = elem.getHCObject();
					if (hcobj != null) {
						// Children are loaded only when the element has none yet, so each node
						// queries the database once.
						if (elem.getChildren() == null) {
							HCQuery q;
							//new children
							q = hcobj.getChildren();
							while (! q.EOF()){
								// Each query row becomes a HyperviewElement constructed with elem
								// as its parent and tagged with the current context's object ID.
								// The result is then read back from elem.getChildren().
								new HyperviewElement(elem, q.getObject(), ctx.getObjectID());
								q.MoveNext();
							}
							// The query is closed once all its rows have been read.
							q.Close();
						}
						if (elem.getChildren() != null){
							return elem.getChildren();
						}
					}
				} catch (HCException e) {					
				}
			}
			// Also reached when an HCException is swallowed, so a lookup error shows as a node
			// with no children.
			return NO_CHILDREN;
		}

		public Object getParent(Object child) {
			if (child instanceof HyperviewElement)
				return ((HyperviewElement)child).getParent();
			else
				return null;
		}
		/**
		 * Performs the same loading as getChildren, so asking whether a node can expand already
		 * fetches its children. It returns true only if elem ends up with a non-null children
		 * array.
		 */
		public boolean hasChildren(Object parent) {
			if (parent instanceof HyperviewElement){
				HyperviewElement elem = (HyperviewElement)parent;
				try {
					HCObject hcobj = elem.getHCObject();
					if (hcobj != null) {
						if (elem.getChildren() == null) {
							HCQuery q;
							//new children
							q = hcobj.getChildren();
							while (! q.EOF()){
								new HyperviewElement(elem, q.getObject(), ctx.getObjectID());
								q.MoveNext();
							}
							q.Close();
						}
						if (elem.getChildren() != null){
							return true;
						}
					}
				} catch (HCException e) {					
				}
			}
			return false;
		}
	}
	static class ViewLabelProvider extends LabelProvider {
		final ProgramContextView view;
		
		ViewLabelProvider(ProgramContextView view){
			super();
			this.view = view;
		}
		public String getText(Object obj) {
			if (obj instanceof HyperviewElement){
				try {
					HCObject hcobj = ((HyperviewElement)obj).getHCObject();
					if (hcobj != null)
						return hcobj.getCaption();
					else
						return "";
				} catch (HCException e) {
					// "???" marks an object whose caption could not be read. A null HCObject gives
					// an empty label instead.
					return "???";
				}				
			}
			else {
				return obj.toString();				
			}
		}
		public Image getImage(Object obj) {
			String imageKey = ISharedImages.IMG_OBJ_ELEMENT;
			if (obj instanceof HyperviewElement){
				try {
					HCObject hcobj = ((HyperviewElement)obj).getHCObject();
					// Icons come from the plug-in's "HiperView/" image folder, named by the entity
					// icon. Rows that are not HyperviewElements fall back to the shared element
					// image.
					if (hcobj != null)
						return RMWEclipsePlugin.getDefault().getImage("HiperView/" + hcobj.getEntityIcon());
					else
						return null;
				} catch (HCException e) {
					return null;
				}				
			}
			else {
				return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
			}
		}
	}
	/**
	 * The constructor.
	 */
	public ProgramContextView() {
		super();	
		{
			// Selection events are processed from the start. The linking flag comes from the
			// preference store and may be overridden later by restoreState.
			fProcessSelectionEvents= true;
			initLinkingEnabled();
		}
	}
	
	/**
	 * The memento is kept for createPartControl. A PartInitException from super.init is logged and
	 * not rethrown.
	 */
	public void init(IViewSite site, IMemento memento){			
		try{
			super.init(site, memento);
			fMemento= memento;
		}catch(PartInitException e){
			RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("ProgramContextView_init_logmsg"), e);
		}
	}
	
	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		// SWT.SINGLE permits one selected node; the actions read only getFirstElement.
		viewer = new TreeViewer(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider(this));		
		// The tree is synced with the page's current selection before restoreState runs, so this
		// first sync uses the linking value from the preferences.
		ISelection selection= null;
		{
			IWorkbenchPage page= getSite().getPage();
			if (page != null) {
				selection= page.getSelection();								
				IWorkbenchPart part= page.getActivePart();			
				selectionChanged(part, selection);
			}
		}
		
		// Must precede createActions, so that the linking check box is set from the restored flag.
		if (fMemento != null)
			restoreState(fMemento);		
		createActions();
		createMenu();
		createToolbar();
		createContextMenu();
		hookGlobalActions();
		hookClickAction();
		// Listeners are registered last, once viewer and actions exist. dispose removes the same
		// three.
		getSite().setSelectionProvider(viewer);
		getViewSite().getPage().addPostSelectionListener(this);
		getViewSite().getPage().addPartListener(fPartListener);
		RMWModel.addRMWElementChangedListener(this);
	}
	
	/**
	 * Answers whether the content of this viewer can
	 * change depending on the message in the given ISelection.
	 */
	protected boolean needsToProcessSelectionChanged(IWorkbenchPart part, ISelection iworkbenchselection){
		// Yields true for any part other than this view, so the view ignores selections it made
		// itself.
		if (fProcessSelectionEvents && part != this || part != this)
			return true;
		return false;
	}

	public void selectionChanged(IWorkbenchPart part, ISelection iworkbenchselection){	
		if (!needsToProcessSelectionChanged(part, iworkbenchselection))
			return;
		// Editor parts are handed to setSelectionFromEditor, which reads the editor's own text
		// selection rather than the selection passed in.
		if (part instanceof IEditorPart){
			IEditorPart editor = (IEditorPart)part;
			if (editor != null){
				setSelectionFromEditor(part);
				return;
			}
		}
		if (iworkbenchselection instanceof IStructuredSelection){
			IStructuredSelection structsel = (IStructuredSelection)iworkbenchselection;
			Object o = structsel.getFirstElement();
			// An RMW element that is not of type RNT_ELEMENT moves the tree to that element's
			// resource at its start offset.
			if (o instanceof IRMWElement && ((IRMWElement)o).getType() != IRMWElement.RNT_ELEMENT){
				Object file = ((IRMWElement)o).getResource();
				int offset = ((IRMWElement)o).getFromSel();
				setSelection(file, offset);
				return;
			}
		}
		IWorkbenchPage p;
		p = RMWEclipsePlugin.getActivePage();
		// With nothing matched and no active editor, the tree is cleared; with an active editor,
		// the current tree stays.
		if (p != null && viewer != null && p.getActiveEditor() == null) {
			viewer.setInput(null);
		}
		return;
	}
	
	public void elementChanged(RMWElementChangedEvent event) {
		IRMWElement[] elements = event.getDelta().getDelta();		
		// Events arriving before the part is created, or while the tree is empty, are ignored.
		if (viewer == null || viewer.getInput() == null) {
			return;
		}
		for (int i = 0; i < elements.length; i++) {
			Object res= elements[i].getResource();
			IProjectInfoProvider provider= RMWModel.getRMWModel().getProjectProvider(res);
			// A project that has lost its RMW nature clears the tree and stops processing the
			// event.
			if (provider.isProject(res)) {
				if (RMWModel.getRMWModel().getRMWNature(res) == null) {
					viewer.setInput(null);
					return;
				}
			}
			// A changed file is matched to the context file by resource name only; a match
			// refreshes the tree from that resource.
			if (ctx != null && provider.isFile(res) && provider.getResourceName(res).equals(provider.getResourceName(ctx.getFile()))) {
				refresh(res);
			}
		}
	}

	final void setLinkingEnabled(boolean enabled){
		fLinkedToEditor= enabled;
	}

	private boolean isLinkedToEditor(){
		return fLinkedToEditor;			
	}

	private void setSelectionFromEditor(IWorkbenchPartReference ref){
		// Ignored while the view is hidden (see partHidden).
		if (!fProcessSelectionEvents)
			return;
		// getPart(false) does not restore the part, so it can be null; the other overload
		// tolerates null.
		IWorkbenchPart part= ref.getPart(false);		
		setSelectionFromEditor(part);	
	}

	private void setSelectionFromEditor(IWorkbenchPart part){
		// Editor selections drive the tree only while linking is on.
		if (!isLinkedToEditor())
			return;
		if (part != null && part instanceof IEditorPart){
			IWorkbenchPartSite iworkbenchpartsite= part.getSite();
			if (iworkbenchpartsite == null)
				return;
			ISelectionProvider iselectionprovider= iworkbenchpartsite.getSelectionProvider();
			if (iselectionprovider != null){
				ISelection selection= iselectionprovider.getSelection();
				Object editorfile = 
					RMWModel.getRMWModel().checkEditorInput(part);
				// Editor input unknown to the model, or an editor without a selection provider,
				// clears the tree.
				if (editorfile != null){
					if (selection instanceof ITextSelection){
						int offset = ((ITextSelection) selection).getOffset();
						setSelection(editorfile, offset);
					}
				}
				else {
					viewer.setInput(null);
				}
			}
			else
				viewer.setInput(null);
		}		
	}
	
	/**
	 * Selects the row for hcobj by walking down from the top-level rows along its ancestor chain,
	 * expanding each node on the path.
	 */
	final void setSelection(HCObject hcobj) {
	  	try {
			HyperviewElement elem = (HyperviewElement)viewer.getInput();
			Object [] children = elem.getChildren();
			HyperviewElement hce;
		  	// Holds the IDs of the object and of every ancestor; only the presence of a key is
		  	// tested.
		  	HashMap elements = new HashMap(5);
		  	HCObject cp = hcobj;
		  	elements.put(cp.getObjectID(), cp.getObjectID());
		  	while ((cp = cp.getParent()) != null){
				elements.put(cp.getObjectID(), cp.getObjectID());
		  	}
		  	// Defaults to the first top-level row if nothing on the path matches. This requires an
		  	// input with at least one child.
		  	hce = (HyperviewElement)children[0];
			for (int i = 0; i < children.length; i++){
				if (elements.get(((HyperviewElement)children[i]).getHCObject().getObjectID()) != null){
					hce = (HyperviewElement)children[i];
					if (viewer.isExpandable(children[i])){
						viewer.setExpandedState(children[i], true);
						children = ((HyperviewElement)children[i]).getChildren();
						// Setting i to -1 before continue restarts the loop at 0 in the expanded
						// node's children. For example, with object C inside B inside A: A matches
						// at the root and is expanded, B matches in A's children, then C. hce ends
						// as the deepest match.
						i = -1;
						continue;
					}
				}
			}
			viewer.setSelection(new StructuredSelection(hce), true);
		} catch (LegacyException e) {			
		}
	}
	
	/**
	 * Brings the tree to the editor's file and, when a tree already exists, to the objects at the
	 * offset.
	 */
	private void setSelection(Object editorfile, int offset){
		if (editorfile == null)
			return;
		
		IProjectInfoProvider provider= RMWModel.getRMWModel().getProjectProvider(editorfile);	
		// With a tree already built, it is rebuilt only when the context's file info for the
		// lowercased project-relative path is missing or names another file.
		if (ctx != null && ctx.getFile() != null && viewer.getInput() != null){
			HCContext.FileInfo contextfile=
				ctx == null ? null : ctx.getFileInfo(provider.getProjectRelativePath(editorfile).toOSString().toLowerCase());			
			if (contextfile == null || !contextfile.getIFile().equals(editorfile)){
				// Redraw is off during the rebuild. expandToLevel(2) shows the top-level rows
				// together with their children.
				viewer.getControl().setRedraw(false);
				viewer.setInput(getHCContent(editorfile));
				viewer.expandToLevel(2);				
				viewer.getControl().setRedraw(true);	
			}
			setSelection(provider.getProjectRelativePath(editorfile).toOSString().toLowerCase(), offset);
		}
		else {
			// With no context or an empty tree, the tree is built but nothing is selected.
			viewer.getControl().setRedraw(false);
			viewer.setInput(getHCContent(editorfile));
			viewer.expandToLevel(2);				
			viewer.getControl().setRedraw(true);	
		}		
	}
	
	/**
	 * Expands and selects, one after another, every object the database returns for this file and
	 * offset, so the selection of the last row is what remains.
	 */
	void setSelection(String filename, int offset){
		try {
			HCContext.FileInfo contextfile=				
				ctx == null ? null : ctx.getFileInfo(filename);
			// An unknown file name leaves the tree unchanged, and returns before redraw is
			// switched off.
			if (contextfile == null)
				return;
			viewer.getControl().setRedraw(false);
			// Query keyed by the file ID from the context's file info and by the caret offset.
			HCQuery query = ctx.getDB().AmbientObjects(contextfile.getHcFile().getFileId(), offset);
			try {
			HyperviewElement elem = (HyperviewElement)viewer.getInput();
			Object [] children = elem.getChildren();
			while (! query.EOF()){
				HCObject hcobj = query.getObject();
				HyperviewElement hce;
			  	HashMap elements = new HashMap(5);
			  	HCObject cp = hcobj;
			  	elements.put(cp.getObjectID(), cp.getObjectID());
			  	while ((cp = cp.getParent()) != null){
					elements.put(cp.getObjectID(), cp.getObjectID());
			  	}
			  	hce = (HyperviewElement)children[0];
				for (int i = 0; i < children.length; i++){
					if (elements.get(((HyperviewElement)children[i]).getHCObject().getObjectID()) != null){
						hce = (HyperviewElement)children[i];
						if (viewer.isExpandable(children[i])){
							viewer.setExpandedState(children[i], true);
							children = ((HyperviewElement)children[i]).getChildren();
							i = -1;
							continue;
						}
					}
				}
				viewer.setSelection(new StructuredSelection(hce), true);
				
				query.MoveNext();
			}
			} finally {
				// Runs in the finally block, so the query is closed even when an HCException ends
				// the loop.
				query.Close();
			}
		} catch (HCException e) {			
		}
		// Reached after a swallowed HCException as well, since the catch does not return.
		viewer.getControl().setRedraw(true);
	}

	public void dispose() {
		if (viewer != null) {
			getViewSite().getPage().removePostSelectionListener(this);
			getViewSite().getPage().removePartListener(fPartListener);
			RMWModel.removeRMWElementChangedListener(this);
			// Listeners are removed only when createPartControl ran. The null value then tells
			// saveState that the control is gone.
			viewer= null;
		}
		super.dispose();		
	}

	/**
	 * Adds menu items to the View's menu.
	 */
	private void createMenu() {
		IMenuManager menu = getViewSite().getActionBars().getMenuManager();
		menu.add(fLinkingAction);
	}

	/**
	 * Adds buttons to the View's toolbar.
	 */
	private void createToolbar() {
		IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
		refreshAction = new RefreshAction(this, "refreshAction"); //$NON-NLS-1$
		refreshAction.setImageDescriptor (RMWEclipsePlugin.getDefault ().getImageDescriptor ("refresh_repository.gif"));  //$NON-NLS-1$
		refreshAction.setToolTipText (RMWEclipsePlugin.getResourceString ("ProgramContextView_createToolbar_refreshAction_setToolTipText"));  //$NON-NLS-1$
		mgr.add(refreshAction);
	}	

	/**
	 * Rebuilds the tree for file and restores the previous expansion and selection by matching
	 * captions, because setInput creates new HyperviewElement objects.
	 */
	final void refresh(Object file) {
		viewer.getControl().setRedraw(false);
		try{
			// Captured before setInput replaces the old elements.
			Object[] expandedNodes = viewer.getExpandedElements();
			Object selectedNode = ((IStructuredSelection)viewer.getSelection()).getFirstElement();
			boolean selectionfound = false;
			viewer.setInput(getHCContent(file));
			viewer.expandToLevel(1);
			HyperviewElement elem = null;
			if (viewer.getInput() instanceof HyperviewElement){
				elem = ((HyperviewElement)viewer.getInput());
				Object [] children = elem.getChildren();
				// children grows during the loop: each expanded match appends its own children
				// through arrayConcat, so deeper levels are visited too. For example, with "A" and
				// "X" under A expanded before: A matches at the root, its children are appended,
				// and X is then expanded. Any node whose caption equals that of an expanded node
				// gets expanded.
				for (int j = 0; j < children.length; j++){
					HyperviewElement chld = (HyperviewElement)children[j];
					for (int i = 0; i < expandedNodes.length; i++){
						HyperviewElement expn = (HyperviewElement)expandedNodes[i];
						if (chld.getHCObject().getCaption().equals(expn.getHCObject().getCaption())){
							viewer.setExpandedState(chld, true);
							Object [] add = chld.getChildren();
							children = RMWUtil.arrayConcat(children, add);
							break;							
						}						
					}
					// The first node whose caption equals the old selection's caption takes over
					// the selection.
					if (!selectionfound && selectedNode != null  && chld.getHCObject().getCaption().equals(((HyperviewElement)selectedNode).getHCObject().getCaption())){
						selectionfound = true;
						selectedNode = chld;
					}					
				}
				if (selectionfound){
					viewer.setSelection(new StructuredSelection(selectedNode), true);
				}
			}							
		} catch (Exception e) {
			// Any exception drops ctx. The finally block restores redraw in every case.
			ctx = null;
		} finally {
			viewer.getControl().setRedraw(true);
		}
	}

	private void createContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		// The menu is emptied before each showing and refilled by fillContextMenu. Registering it
		// lets other plug-ins contribute.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void hookGlobalActions() {
	}

	private void fillContextMenu(IMenuManager manager) {
		IStructuredSelection selection = null;
		selection = (IStructuredSelection) viewer.getSelection();
		
		// Items are offered only for exactly one selected node.
		if (selection != null && selection.size() == 1) {
			// Dataflow
			manager.add(new DataFlowMenuAction(this, RMWEclipsePlugin.getResourceString("ProgramContextView_fillContextMenu_Action1_text")));	 //$NON-NLS-1$
			// References menu : 
			try {
				HCObject obj = ((HyperviewElement)selection.getFirstElement()).getHCObject();
				if (obj != null){
					HCEntity ent = obj.getEntity();
					// Relation ends come from the entity, so every relation the entity type
					// defines is listed. rends holds those the object itself has.
					RCollection col = ent.getRelEnds();
					int RelEndsCount = col.Count();
					if (RelEndsCount > 0)
						manager.add(new Separator());
					RCollection rends = obj.getRelEnds();
					HCRelEnd rend = null;
					Action relAction;
					String item;
					for (int i = 0; i < RelEndsCount; i++){
						rend = (HCRelEnd)col.Item(i);
						item = rend.getDescription();
						// "..." is appended when the spouse end is not one-to-some, marking
						// relations that may lead to several objects.
						relAction = new RelatedObjectAction(this, 
								item + (rend.getSpouse().isOneToSome() ? "" : "...")); //$NON-NLS-1$ //$NON-NLS-2$
						// The description carries the relation name; RelatedObjectAction reads it
						// back with getDescription.
						relAction.setDescription(rend.getName());
						// Relations the object does not have are shown disabled.
						if (!rends.Exists(rend.getName())){
							relAction.setEnabled(false);
						}
						manager.add(relAction);
					}
				}
			} catch (LegacyException e) {
			}
			manager.add(new Separator());
			// Properties
			manager.add(new PropertiesMenuAction(this, RMWEclipsePlugin.getResourceString("ProgramContextView_fillContextMenu_Action2_text"))); //$NON-NLS-1$
		}
		// Other plug-ins can contribute their actions here
		manager.add(new Separator());
		// Named group where other plug-ins can place their actions.
		manager.add(new Separator("additions")); //$NON-NLS-1$
	}

	private void createActions() {
		dfAction = new DataFlowAction(this,
			RMWEclipsePlugin.getResourceString ("ProgramContextView_createActions_dfAction_text"));  //$NON-NLS-1$
		dfAction.setImageDescriptor (RMWEclipsePlugin.getDefault ().getImageDescriptor("DataFlow.gif")); //$NON-NLS-1$
		clickAction = new OpenEditorAction(this);
		fLinkingAction= new LinkToEditorAction(this,
			RMWEclipsePlugin.getResourceString("ProgramContextView_createActions_fLinkingAction_text"), Action.AS_CHECK_BOX);  //$NON-NLS-1$
		fLinkingAction.setImageDescriptor (RMWEclipsePlugin.getDefault ().getImageDescriptor("synced.gif")); //$NON-NLS-1$
		fLinkingAction.setChecked(fLinkedToEditor);
		fFiltersAction= new FiltersAction(this,
			RMWEclipsePlugin.getResourceString ("ProgramContextView_createActions_fFiltersAction_text"));  //$NON-NLS-1$
		fFiltersAction.setImageDescriptor (RMWEclipsePlugin.getDefault ().getImageDescriptor("filter_ps.gif")); //$NON-NLS-1$
		fPropertiesAction = new PropertiesAction(this,
			RMWEclipsePlugin.getResourceString ("ProgramContextView_createActions_fPropertiesAction_text"));  //$NON-NLS-1$

		// Action enablement follows every change of tree selection.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateActionEnablement();
			}
		});
	}


	private void updateActionEnablement() {
		IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
		// dfAction is enabled as soon as at least one node is selected.
		dfAction.setEnabled(sel.size() > 0);		
	}

	final IAdaptable getHCContent(Object input) {
		HyperviewElement result = null;
		HCObject hcobj;
		HCQuery hcqroots;
		
		if (input != null){ 
	        try {
				// ctx is replaced on every call, even when null is returned; the view and the
				// actions see the new context from then on.
				ctx = new HCContext(input);
				// A context without a file yields a null input, meaning an empty tree, while ctx
				// keeps that fileless context.
				if (ctx.getFile() == null)
					return null;
				hcqroots = ctx.getDB().getRoots();
				try {
		        result = new HyperviewElement();
				while (! hcqroots.EOF()){
					hcobj = hcqroots.getObject();
					// The root's children are the database roots, each created with input as its
					// parent.
					result.addChild(new HyperviewElement(input, hcobj, ctx.getObjectID()));
					hcqroots.MoveNext();
				}
				} finally {
					hcqroots.Close();
				}
	        } catch (LegacyException e) {
				// On a LegacyException ctx is dropped and the tree gets a null input. A null input
				// also returns null.
				ctx = null;
				return null;
			}
		}		
		return result;
	}

	private void hookClickAction() {
		// A post-selection listener, so it fires after selection changes settle. It opens an
		// editor only when this view is the active part of the active page, so selections the view
		// makes while an editor is active open nothing.
		viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				if (!fProcessSelectionEvents)
					return;
				IWorkbenchPage page= getSite().getPage();				
				if (page == null)
					return;
				if (page.equals(RMWEclipsePlugin.getActivePage()) && ProgramContextView.this.equals(page.getActivePart()))
					clickAction.run();		
			}
		});
	}
	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}
	//--- preference handling ---------------------------------------------------------------------------------
	
	private void initLinkingEnabled() {
		// Uses the same key that saveState writes into the memento.
		fLinkedToEditor=  PreferenceConstants.getPreferenceStore().getBoolean("Link_Program_Context_to_Editor");
	}
	
	private IPartListener2 fPartListener= new IPartListener2() {
		public void partActivated(IWorkbenchPartReference ref) {
			setSelectionFromEditor(ref);
		}

		public void partBroughtToTop(IWorkbenchPartReference ref) {
			setSelectionFromEditor(ref);
		}

		public void partClosed(IWorkbenchPartReference ref) {}

		public void partDeactivated(IWorkbenchPartReference ref) {}

		public void partOpened(IWorkbenchPartReference ref) {}

		public void partInputChanged(IWorkbenchPartReference ref) {
			setSelectionFromEditor(ref);
		}

		// Showing the view re-enables event processing and replays the page's current selection,
		// catching up on changes missed while hidden.
		public void partVisible(IWorkbenchPartReference ref) {
			if (ref != null && ref.getId().equals(getSite().getId())) {
				fProcessSelectionEvents= true;
				IWorkbenchPage page= getSite().getWorkbenchWindow().getActivePage();
				if (page != null) {
					selectionChanged(page.getActivePart(), page.getSelection());
				}	
			}
		}

		// While the view is hidden, editor and selection events are ignored.
		public void partHidden(IWorkbenchPartReference ref) {
			if (ref != null && ref.getId().equals(getSite().getId())) {
				fProcessSelectionEvents= false;
			}
		}
	};
	
	private boolean fProcessSelectionEvents;
	private boolean fLinkedToEditor;
	private IMemento fMemento;
	//--- preferences persistence -------------------------------------------------------------------------------
	
	public void saveState(IMemento memento) {
		if (viewer == null) {
			// If the part was never created, the memento from init is copied forward so that the
			// saved linking flag survives.
			if (fMemento != null)
				memento.putMemento(fMemento);
			return;
		}
		// Stored as 1 or 0; restoreState treats any non-zero value as true.
		memento.putInteger("Link_Program_Context_to_Editor", fLinkedToEditor ? 1 : 0);
	}

	protected void restoreState(IMemento memento) {
		Integer val;
		val= memento.getInteger("Link_Program_Context_to_Editor");
		// A missing key keeps the value read from the preferences.
		if (val != null)
			fLinkedToEditor= val.intValue() != 0;
	}
	
	private void showMessage(String message) {
		MessageDialog.openInformation(
			viewer.getControl().getShell(),
			RMWEclipsePlugin.getResourceString("ProgramContextView_showMessage_title"), //$NON-NLS-1$
			message);
	}

	/**
	 * Resizable selection dialog with one check box above a group of radio buttons.
	 */
	static class ProgramContextFiltersDialog extends SelectionDialog{
		final ProgramContextView view;
		private Composite radioBox;
		private Button[] radioButtons;
		private Button checkBox;
	

		public ProgramContextFiltersDialog(ProgramContextView view, Shell parentShell) {
			super(parentShell);
			this.view = view;
			setShellStyle(getShellStyle() | SWT.RESIZE);
		}	
		
		protected void configureShell(Shell shell) {
			this.setTitle(RMWEclipsePlugin.getResourceString("ProgramContextView_configureShell_title"));			 //$NON-NLS-1$
			super.configureShell(shell);
		}	
		
		protected Control createDialogArea(Composite parent) {
			Composite outer = (Composite)super.createDialogArea(parent);
			GridData data;

			checkBox = new Button(outer, SWT.CHECK | SWT.RIGHT);
			checkBox.setAlignment (SWT.LEFT);
			checkBox.setText (RMWEclipsePlugin.getResourceString("ProgramContextView_createDialogArea_checkBox_setText"));  //$NON-NLS-1$
			checkBox.setFont(outer.getFont());
			data = new GridData();
			// The check box spans two columns of the dialog area's layout.
			data.horizontalSpan = 2;
			checkBox.setLayoutData(data);
			
			Group group = new Group(outer, SWT.NONE);
			group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			group.setFont(outer.getFont());
			radioBox = group;
			GridLayout layout = new GridLayout();
			layout.horizontalSpacing = 8;
			layout.numColumns = 1;
			radioBox.setLayout(layout);
			
			String[][] labelsAndValues = new String[][] {
				{"", ""}, //$NON-NLS-1$ //$NON-NLS-2$
				{"", ""}, //$NON-NLS-1$ //$NON-NLS-2$
			};
			// One radio button per row of labelsAndValues: the first string is its label, the
			// second is stored as widget data.
			radioButtons = new Button[labelsAndValues.length];
			for (int i = 0; i < labelsAndValues.length; i++) {
				Button radio = new Button(radioBox, SWT.RADIO | SWT.LEFT);
				radioButtons[i] = radio;
				String[] labelAndValue = labelsAndValues[i];
				radio.setText(labelAndValue[0]);
				radio.setData(labelAndValue[1]);
				radio.setFont(outer.getFont());
			}
			
			return outer;
		}

	}

}
