/*
 * Shows the GOTO, PERFORM and follows relations of a selected COBOL paragraph, as a diagram parsed
 * from the XML file LegacyHCCallie produces or as a caller or callee tree whose nodes are computed
 * from HC database queries as they expand. Workbench selections pass through selectionChanged to
 * setSelectionFromEditor or setSelectionFromOtherParts, which resolve an offset to a paragraph,
 * fill the current* fields and call drawDiagram or buildTree by layoutMode. The graph* and hier*
 * fields record what each representation last showed, so unchanged selections skip rebuilding.
 * Clicks publish this view's own selection, and settings persist through the memento or preference
 * store.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.activex.hccallie.LegacyHCCallie;
import com.garvero.cedarbridge.activex.hypercode.LegacyHCWorkspace;
import com.garvero.cedarbridge.hccallie.HCCallie;
import com.garvero.cedarbridge.hypercode.HCDatabase;
import com.garvero.cedarbridge.hypercode.HCEngine;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.hypercode.HCQuery;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.rmwworkspace.RMWWorkspace;
import com.garvero.cedarbridge.rmwworkspace.RMWWorkspaceException;
import com.garvero.eclipse.PreferenceConstants;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWMessages;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.frontend.util.TBox;
import com.garvero.eclipse.frontend.util.TDiagram;
import com.garvero.eclipse.frontend.util.TEdge;
import com.garvero.eclipse.model.HCContext;
import com.garvero.eclipse.model.HyperviewElement;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.IRMWElement;
import com.garvero.eclipse.model.IRMWElementChangedListener;
import com.garvero.eclipse.model.RMWElementChangedEvent;
import com.garvero.eclipse.model.RMWModel;
import com.garvero.eclipse.nature.RMWNature;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class extends <code>ViewPart</code>. It shows the calls of a COBOL paragraph either as a diagram or as a call hierarchy tree
 */
public class CallieView extends ViewPart implements ISelectionListener, ISelectionProvider,IRMWElementChangedListener {

	/** Call hierarchy view ID */
	public static final String ID = "com.garvero.eclipse.frontend.views.CallieView";
			
	/** Mode for Graphical mode */
	private static final String GRAPHICAL = "g";
	
	/** Mode for Hierarchical mode */
	private static final String HIERARCHICAL = "h";

	/** Defines the filter information itself */
	final static String[] filterElements = new String[] {
			RMWEclipsePlugin.getResourceString("Callie_Show_Goto"),
			RMWEclipsePlugin.getResourceString("Callie_Show_Performs"),
			RMWEclipsePlugin.getResourceString("Callie_Show_Follows"),
			RMWEclipsePlugin.getResourceString("Callie_Merge_Duplicate_Links")
	};

	/** List containing the filter information */
	List filterSelection = new ArrayList();
	
	/** Defines the zoom information itself as int array */
	final static int[] zoomData = new int[] {
			20, 30, 40, 50, 75, 100, 150, 200, 250, 300		
	};
	
	/** Defines the zoom information itself as String array */
	static String[] zoomItems = new String[zoomData.length];
	
	static {
		// Builds the combo labels from zoomData, so 20 becomes "20%" and 300 becomes "300%"; the
		// zoom combo's listener strips the percent sign again before parsing.
		for (int i = 0; i < zoomData.length; ++i) {
			zoomItems[i] = new StringBuffer().append(zoomData[i]).append("%").toString();
		}
	}
	
	/** Object for the TreeViewer's content provider list empty */
	private final Object[] NO_CHILDREN = new Object[0];
	
	/** Zoom in/zoom out step size */
	private static final int zoomStep = 10;
	
	/** Defines the current zoom level of the Call Hierarchy Diagram */
	int zoomLevel      =      100;
	
	/** Defines the min possible zoom */ 
	private static final int minZoomLevel =      20;
	
	/** Defines the max possible zoom */ 
	private static final int maxZoomLevel =     300;
	
	/** Flag idicating if user made zoom manually */
	boolean zoomAction = false;
	
	String prevData = "";

	/** Defines a stack layout which is essentially a container of controls that share the same space */
	StackLayout stack;
	
	/** Defines a call hierarchy diagram */
	TDiagram diagram = null;
	
	/** Defines a call hierarchy tree viewer */
	TreeViewer viewer;

	private Rectangle  scalableFig;
	
	@SuppressWarnings("unused")
	private Scale scaleWidget;
	
	/** Cursor shown while the diagram is being built */
	private Cursor hourGlassCursor;
	
	/** Default cursor */
	private Cursor arrowCursor;
	
	/** Figure obtained by picking the desired element */
	private IFigure currentFigure;
	
	/** Link with editor Attribute */
	boolean linkWithEditor;
	
	/** Current objID attribute */
	String currentSRntObjectID;
	
	/** Current file attribute */
	private Object  currentIFile;
	
	/** Current paragraph attribute */
	HCObject currentParagraph;
	
	/** Current selection attribute */
	ISelection  currentSelection;
	
	/** Current workbench part */
	private IWorkbenchPart currentPart;
	
	/** Current mode subgraph/subtree for Graphical mode */
	private int currentGraphMode = HCCallie.SUBGRAPH;
	
	/** Current mode calee/Caller for Tree mode */
	private int currentTreeMode = HCCallie.CALLEE;
	
	/** Hierarchical file attribute */
	private Object hierIFile;
	
	/** Hierarchical paragraph attribute */
	private HCObject hierParagraph;
	
	/** Hierarchical SRntObjectID attribute */
	private String hierSRntObjectID;
	
	/** Graphical layout file attribute */
	private Object graphIFile;
	
	/** Graphical layoput paragraph attribute */
	HCObject graphParagraph;
	
	/** Graphical layoput SRntObjectID attribute */
	String graphSRntObjectID;
	
	/** GoTo */
	boolean showGOTO = true;
	
	/** Perform */
	boolean showPERFORM = true;
	
	/** Follows */
	boolean showFOLLOWS = true;
	
	/** Merge Duplicate Links */
	boolean mergeLinks = false;
	
	/** Current layout mode for the call hierarchy diagram */
	String layoutMode = "g";
	
	/** Check is part is just activated */
	private boolean partJustActivated;
	
	/** Flag indicating when hierachical mode was editted within graph mode */
	boolean forceTreeRefresh;
	
	/** Color of the boxes that are not selected */
	private Color nonselectionColor = null;
	
	/** ZoomCombo class */
	CCombo combo = null;
	
	/** Defines selection color for the box that produced each diagram */
	public static Color selectionColor = null;
	
	//	Default color for the paragraph
	private static Color paragraphColor = ColorConstants.lightGray;
	
	/** Action for each part of Call hierachy view's popup menu  */

	// Top toolbar
	private Action clickAction;
	private Action linkWithEditorAction;
	private Action filtersAction;
	
	// Menu
	private IMenuManager layoutSubMenu;
	
	/**
	 * graphicalAction and hierarchicalAction act as a radio pair: each run checks itself and
	 * unchecks the other before switching layoutMode.
	 */
	Action graphicalAction;
	Action hierarchicalAction;
	private IAction refreshAction;
	private IAction subGraphAction;
	private IAction subTreeAction;
	/**
	 * The checked state of calleeHierarchyAction, not currentTreeMode, is what buildTree and the
	 * content provider consult to pick the callee or caller direction.
	 */
	private IAction calleeHierarchyAction;
	private IAction callerHierarchyAction;
	private IAction zoomOut;
	private IAction zoomIn;
	/**
	 * A ControlContribution whose CCombo is only created when the toolbar renders it; that control
	 * is then kept in the combo field.
	 */
	private IContributionItem zoomCombo;
	
	/** Current HC context attribute */
	HCContext ctx;

	/**
	 * Callee depth at index 0 and caller depth at index 1, read by getProjectOptions before each
	 * new tree input; the content provider stops expanding an element once its level reaches the
	 * matching depth.
	 */
	private int[] calleeCallerDepths = null;
	
	/** Link with editor parts listener instance */
	private CalliePartListener partListener = null;
	
	/** Listener for preference store changes instance */
	private CalliePropertyChangeListener propertyListener = null;
	
	/**
	 * Listeners registered through this view's ISelectionProvider methods, notified by
	 * fireSelectionChanged whenever setSelection runs.
	 */
	private ListenerList selectionChangedListeners = new ListenerList(ListenerList.IDENTITY);

	/**
	 * Class that listens for part events. It remembers the last activated part, saves the state when the view is closed
	 * and registers the view listeners only while the view is visible
	 */
	class CalliePartListener implements IPartListener2 {
		
		/** Call hierarchy view instance */
		CallieView callie = null;
		
		/**
		 * Constructor
		 *
		 * @param v The call hierarchy view that owns this listener
		 */
		public CalliePartListener(CallieView v) {
			callie = v;
		}
		
		/**
		 * Method that gets called when a part is activated
		 *
		 * @param ref The part reference that triggered the event
		 */
		public void partActivated (IWorkbenchPartReference ref) {
			// Activations of this view itself are ignored, so currentPart keeps the last other
			// part that became active.
			if (!(ref.getPart(false) instanceof CallieView)) {
				partJustActivated = true;
				currentPart = ref.getPart(false);
			}	
		}
				
		/*
		 * @see IPartListener#partDeactivated
		 */
		public void partDeactivated (IWorkbenchPartReference ref) {
		}

		/*
		 * @see IPartListener#partBroughtToTop
		 */
		public void partBroughtToTop (IWorkbenchPartReference ref) {
		}
		
		/*
		 * @see IPartListener2#partInputChanged
		 */
		public void partInputChanged (IWorkbenchPartReference ref) {
			//nothing needs to be done here
		}
		
		/*
		 * @see IPartListener#partClosed
		 */
		public void partClosed (IWorkbenchPartReference ref) {
			// Only the closing of this view persists its state, here into the preference store
			// through saveState().
			if (ref.getPart(false) instanceof CallieView) {	
				saveState();
			}
		}
		
		/*
		 * @see IPartListener#partOpened
		 */
		public void partOpened (IWorkbenchPartReference ref) {
		}

		/*
		 * @see IPartListener2#partVisible
		 */
		public void partVisible (IWorkbenchPartReference ref) {
			// Listeners are registered only while the view is visible; on becoming visible it adds
			// them and replays the page's current selection, so a selection made while it was
			// hidden still takes effect when link with editor is on.
			if (ref.getPart(false) instanceof CallieView) {
				addListeners();
				IWorkbenchPage p = RMWEclipsePlugin.getActivePage(); 
				currentSelection = p.getSelection();
				if (currentSelection != null) {
					if (currentSelection instanceof StructuredSelection) {
						setSelectionFromOtherParts();
					} else if (currentSelection instanceof ITextSelection) {
						setSelectionFromEditor();
					}
				}
			}
		}

		/*
		 * @see IPartListener2#partHidden
		 */
		public void partHidden (IWorkbenchPartReference ref) {
			// Hiding the view detaches the selection, preference and model listeners that
			// partVisible attached.
			if (ref.getPart(false) instanceof CallieView) {
				removeListeners();
			}
		}
	}
	
	/**
	 * @see IRMWElementChangedListener#elementChanged(RMWElementChangedEvent)
	 */
	public void elementChanged(RMWElementChangedEvent event) {
		// Reacts to model deltas only while a file is shown. The first delta resource that is
		// inaccessible, or is a project without an RMW nature, clears the view; the first file
		// whose resource name equals that of currentIFile gets a fresh HCContext and is redrawn in
		// the current layout. Files are matched by name, not by identity, and the loop stops after
		// either case.
		IRMWElement[] delta = event.getDelta().getDelta();
		if (currentIFile == null) {
			return;
		}
		Object res = null;
		for (int i=0; i< delta.length; i++) {
			res = delta[i].getResource();
			IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(res);
			if (!provider.isAccesible(res) ||
			  (provider.isProject(res) && RMWModel.getRMWModel().getRMWNature(res) == null)) {
				currentIFile = null;
				clearView();
				break;
			} else {
				if (provider.isFile(res) && provider.getResourceName(res).equals(provider.getResourceName(currentIFile))) {
					try {
						// A new context is built because the matching file changed; a
						// LegacyException while building it drops the file and blanks the view.
						ctx = new HCContext(res);
						if (layoutMode.equals(GRAPHICAL)) {
							drawDiagram();
						} else if (layoutMode.equals(HIERARCHICAL)) { // hierarchical layout
							buildTree();
						}
					} catch (LegacyException e) {
						RMWEclipsePlugin.log(e);
						currentIFile = null;
						clearView();
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Listens for changes of selection in the tree view and reacts accordingly by
	 * running the click action. 
	 */
	class TreeSelectionChangedListener implements ISelectionChangedListener {
		/**
		 * Runs clickAction for tree selection changes only when this view is the active part of
		 * the active page, so selection changes that reach the tree while another part is active
		 * publish nothing and open no editor.
		 */
		public void selectionChanged(SelectionChangedEvent event) {
			// link with editor
			IWorkbenchPage page = getSite().getPage();
			if (page == null) return; // site may not yet been initialized
			// make sure we're the active part in the active page and in the active window
			if (!page.equals(RMWEclipsePlugin.getActivePage()) || !CallieView.this.equals(page.getActivePart()))
				return;
			// The tree selection is republished through this view's own selection provider before
			// clickAction reads it back via getSelection.
			setSelection(viewer.getSelection());
			clickAction.run();
		}
	}

	/**
	 * Listens for double clicks in the tree view and rebuilds the tree
	 * for the double-clicked paragraph.
	 */
	class TreeDoubleClickListener implements IDoubleClickListener {
		/**
		 * Double-clicking makes the clicked element's paragraph current and rebuilds the tree
		 * rooted there; buildTree's unchanged check still applies, so double-clicking the root of
		 * the current tree does nothing unless forceTreeRefresh is set.
		 */
		public void doubleClick(DoubleClickEvent event) {
			// link with editor
			IWorkbenchPage page = getSite().getPage();
			if (page == null) return; // site may not yet been initialized
			// make sure we're the active part in the active page and in the active window
			if (!page.equals(RMWEclipsePlugin.getActivePage()) || !CallieView.this.equals(page.getActivePart()))
				return;
			
			ISelection selection = event.getSelection();
			if (selection instanceof IStructuredSelection) {
				Object element = ((IStructuredSelection) selection).getFirstElement();
				if (element instanceof HyperviewElement) {
					currentParagraph = ((HyperviewElement)element).getHCObject();
				}
			}
		
			buildTree();
		}
	}
	
	/**
	 * Listener to change focus from graph elements
	 */
	static class DiagramMouseListener extends MouseListener.Stub {
		/** CallieView call back */
		private final CallieView callieView;
		
		/**
		 * Initializes the given figure for events detection
		 *
		 * @param figure Figure to be initialized
		 */
		public DiagramMouseListener(CallieView v, IFigure figure) {
			// Registering in the constructor means that creating the listener is all drawDiagram
			// needs to do to make a box or edge clickable.
			this.callieView = v; 
			figure.addMouseListener(this);
		}
		
		/**
		 * Handles mouse event shifting selection color
		 *
		 * @param event Mouse event detected
		 */
		public void mousePressed(MouseEvent event) {
			// The previously selected figure is restored first, using currentFigure, which is only
			// updated at the end of this method.
			IFigure selectedFigure = (IFigure)event.getSource();
			if (callieView.currentFigure instanceof TBox) {
				callieView.setFigureSelected((TBox)callieView.currentFigure, false);
			} else if (callieView.currentFigure instanceof TEdge) {
				((TEdge)callieView.currentFigure).setFigureSelected(false);
			}
			
			if (selectedFigure instanceof TBox) {
				callieView.setFigureSelected((TBox)selectedFigure, true);
				
				// A box key is looked up as an HC object of the current file and published as the
				// new selection; that object also becomes currentParagraph.
				String key = ((TBox)selectedFigure).getKey();
				HCObject hcobj = callieView.getHCObject(callieView.currentIFile, key);
				callieView.setSelection(new StructuredSelection(new HyperviewElement(callieView.currentIFile, hcobj, callieView.currentSRntObjectID)));
				callieView.currentParagraph = hcobj;
			} else if (selectedFigure instanceof TEdge) {
				((TEdge)selectedFigure).setFigureSelected(true);
				
				// An edge selects the object returned by getObjectToSelect; an empty ID leaves the
				// selection and currentParagraph untouched, and for a non-empty one
				// currentParagraph becomes the paragraph enclosing that object.
				String objID = ((TEdge)selectedFigure).getObjectToSelect();
				if (!objID.equals("")) {
					HCObject hcobj = callieView.getHCObject(callieView.currentIFile, objID);
					callieView.setSelection(new StructuredSelection(new HyperviewElement(callieView.currentIFile, hcobj, callieView.currentSRntObjectID)));
					callieView.currentParagraph = callieView.getParagraph(hcobj);
				}
			}
			
			// handleScale reapplies the current zoom after the colour and border changes, then
			// clickAction may reveal the new selection in the editor when the view is not linked.
			callieView.handleScale();
			callieView.clickAction.run();
			callieView.currentFigure = selectedFigure;
		}

		/**
		 * Handles a mouse double click event redrawing the current graph
		 *
		 * @param me Mouse event detected
		 */
		public void mouseDoubleClicked(MouseEvent me) {
			// Only boxes redraw: the press that precedes the double click has already published
			// the box's HyperviewElement, so its object becomes currentParagraph and the diagram
			// is rebuilt around it.
			IFigure figure = (IFigure)me.getSource();
			if (figure instanceof TBox) {
				ISelection selection = callieView.getSelection();
				if (selection instanceof IStructuredSelection) {
					Object element = ((IStructuredSelection) selection).getFirstElement();
					if (element instanceof HyperviewElement) {
						callieView.currentParagraph = ((HyperviewElement)element).getHCObject();
					}
				}
				callieView.drawDiagram();
			}
		}

	}
	class CalliePropertyChangeListener implements IPropertyChangeListener {
		
		/**
		 * Method that gets called when a property changes in the preference store
		 *
		 * @param event The event that triggered the method to get called
		 */
		public void propertyChange(PropertyChangeEvent event) {
			// Only the two depth and two colour preferences trigger a rebuild, and only when their
			// value actually changed.
			if ((event.getProperty().equals("HyperCode_Callie_CallDepth") ||
				 event.getProperty().equals("HyperCode_Callie_CallerDepth") ||
				 event.getProperty().equals("HyperCode_Callie_DefaultColor") ||
				 event.getProperty().equals("HyperCode_Callie_SelectedColor")) &&
				 event.getOldValue().equals(event.getNewValue()) == false) {
				// forceTreeRefresh is set even when not linked, so the next buildTree call
				// rebuilds despite an unchanged paragraph. In hierarchical mode the previous flag
				// is restored after the forced rebuild; in graphical mode it stays set.
				boolean restoreHierarchical = forceTreeRefresh;
				forceTreeRefresh = true;
				if(!linkWithEditor) {
					return;
				}				
				if (layoutMode.equals(GRAPHICAL)) {
					drawDiagram();
				} else if (layoutMode.equals(HIERARCHICAL)) {
					buildTree();
					forceTreeRefresh = restoreHierarchical;
				}
			}
		}			
	}
	
	/**
	 * The constructor.
	 */
	public CallieView() {
		super();

		currentIFile = null;
		// The cursors are created with no device, which SWT resolves to the current or default
		// display; dispose releases them.
		hourGlassCursor = new Cursor(null, SWT.CURSOR_WAIT);
		arrowCursor = new Cursor(null, SWT.CURSOR_ARROW);
	}

	/**
	 * @see IWorkbenchPart#init
	 */
	public void init(IViewSite site, IMemento memento) {
		// A memento is present when the workbench restores the view from a saved session;
		// otherwise the settings come from the preference store. Either way they are in place
		// before createPartControl builds actions from them.
		try {
			super.init(site, memento);
			if (memento != null) {
				restoreState(memento);
			} else {
				restoreState();
			}
		} catch (PartInitException e) {
			RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("CallieView_init_logmsg"), e);
		}
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent) {
		
		// The native graph library is loaded before any control is built; when the file is absent
		// nothing is loaded.
		loadLibrary();
		
		// A StackLayout lets the diagram and the tree share the parent; only stack.topControl is
		// shown, and the layout actions swap it.
		stack = new StackLayout();
		
		// Define the top container
		parent.setLayout(stack);
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		diagram = new TDiagram(parent);
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ViewContentProvider());
		viewer.setLabelProvider(new ViewLabelProvider(this));
		// Set viewer listeners
		viewer.addPostSelectionChangedListener(new TreeSelectionChangedListener());
		viewer.addDoubleClickListener(new TreeDoubleClickListener());
		
		// Create the actions
		createGeneralActions();
		// Actions must exist before the toolbar and menu are filled; their initial check states
		// come from layoutMode and linkWithEditor restored in init.
		createMenuActions();
		createToolbarActions();
		
		//Set proper Title image
		if (layoutMode.equals(GRAPHICAL)) {
			setTitleImage(RMWEclipsePlugin.getDefault().getImage("Callie.gif"));
			stack.topControl = diagram;
			diagram.setVisible(true);
		} else if (layoutMode.equals(HIERARCHICAL)) {
			setTitleImage(RMWEclipsePlugin.getDefault().getImage("call_hierarchy.gif"));
			stack.topControl = viewer.getControl();
			viewer.getControl().setVisible(true);
		}
		
		// get selection from editor
		ISelection selection = null;
		// The page's current selection is processed at once, so the view reflects whatever is
		// already selected when it opens.
		IWorkbenchPage page = getSite().getPage();
		if (page != null) {
			selection = page.getSelection();
			IWorkbenchPart part = page.getActivePart();
			selectionChanged(part, selection);
		}
		// The part listener stays registered until dispose; it toggles the other listeners as the
		// view is shown and hidden.
		partListener = new CalliePartListener(this);
		getViewSite().getPage().addPartListener(partListener);

		// listen to changes to preferences
		propertyListener = new CalliePropertyChangeListener();
		
		//register listeners
		addListeners();
	}
	
	/**
	 * Undoes addListeners step for step, including dropping this view as the site's selection
	 * provider.
	 */
	private void removeListeners() {
		// Clear selection provider
		getSite().setSelectionProvider(null);
		// remove selection listaners
		getViewSite().getPage().removePostSelectionListener(this);
		// remove preference change listener
		PreferenceConstants.getPreferenceStore().removePropertyChangeListener(propertyListener);
		
		RMWModel.removeRMWElementChangedListener(this);
	}
	
	/**
	 * Needs propertyListener to exist, which is why createPartControl creates it before calling
	 * this.
	 */
	private void addListeners() {
		// Set Selection provider
		getSite().setSelectionProvider(this);
		// add selection listeners
		getViewSite().getPage().addPostSelectionListener(this);
		// add preference change listener
		PreferenceConstants.getPreferenceStore().addPropertyChangeListener(propertyListener);
		
		RMWModel.addRMWElementChangedListener(this);
	}
	
	/**
	 * Toolbar and menu contributions, the zoom combo among them, are disposed and removed
	 * explicitly before the two controls and the two cursors are released.
	 */
	public void dispose() {
		super.dispose();
		getViewSite().getPage().removePartListener(partListener);
		IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
		IContributionItem[] items = mgr.getItems();
		for (int i=0; i<items.length; i++) {
			items[i].dispose();
		}
		mgr.removeAll();
		IMenuManager mnu = getViewSite().getActionBars().getMenuManager();
		items = mnu.getItems();
		for (int i=0; i<items.length; i++) {
			items[i].dispose();
		}
		mnu.removeAll();
		
		diagram.dispose();
		viewer.getControl().dispose();
		// The isDisposed checks keep a cursor from being disposed twice.
		if (!hourGlassCursor.isDisposed()) hourGlassCursor.dispose();
		if (!arrowCursor.isDisposed()) arrowCursor.dispose();
	}
	
	/**
	 * Builds the DLL path from the RMW install path, the Bin folder and the platform separator,
	 * then loads it by absolute path through Runtime.load; loading is attempted only when the file
	 * exists.
	 */
	private void loadLibrary(){
		// The DLL lies in the Bin folder of the RMW install path.
		Path baseurl            = new Path(RMWEclipsePlugin.getDefault().getRMWPath() + File.separator + "Bin" + File.separator + "GraphDrawing.dll");
		File filedll            = new File(baseurl.toOSString());
		
		if (filedll != null && filedll.exists()) {
			String libraryname = filedll.getAbsolutePath();
			Runtime.getRuntime().load(libraryname);
		}
	}

	/**
	 * Both toolbar toggles are set even when the mode is unchanged so their checked states stay
	 * consistent after a repeated click; the diagram is redrawn only when the mode actually
	 * changes.
	 */
	final void showSubgraph() {
		subGraphAction.setChecked(true);
		subTreeAction.setChecked(false);
		if(currentGraphMode == HCCallie.SUBGRAPH) return;
		currentGraphMode = HCCallie.SUBGRAPH;
		drawDiagram();
	}

	/**
	 * Mirror of showSubgraph for the subtree mode.
	 */
	final void showSubtree() {
		subGraphAction.setChecked(false);
		subTreeAction.setChecked(true);
		if(currentGraphMode == HCCallie.SUBTREE) return;
		currentGraphMode = HCCallie.SUBTREE;
		drawDiagram();
	}

	/**
	 * Clearing the hier* fields defeats buildTree's unchanged check, so the tree is rebuilt in the
	 * new direction for the same paragraph.
	 */
	final void showCallerHierarchy() {
		callerHierarchyAction.setChecked(true);
		calleeHierarchyAction.setChecked(false);
		if (currentTreeMode == HCCallie.CALLER) return;
		currentTreeMode = HCCallie.CALLER;
		hierIFile       = null;
		hierSRntObjectID= null;
		hierParagraph   = null;
		buildTree();
	}

	/**
	 * Mirror of showCallerHierarchy for the callee direction.
	 */
	final void showCalleeHierarchy() {
		callerHierarchyAction.setChecked(false);
		calleeHierarchyAction.setChecked(true);
		if (currentTreeMode == HCCallie.CALLEE) return;
		currentTreeMode = HCCallie.CALLEE;
		hierIFile       = null;
		hierSRntObjectID= null;
		hierParagraph   = null;
		buildTree();
	}

	private void createToolbarActions(){
		refreshAction = new Action("refreshAction") {
			// In graphical mode drawDiagram always rebuilds; in hierarchical mode hierParagraph is
			// cleared first because buildTree would otherwise skip an unchanged paragraph.
			public void run() {
				if (layoutMode.equals(GRAPHICAL)) {
					drawDiagram();
				} else if (layoutMode.equals(HIERARCHICAL)) { // hierarchical layout
					hierParagraph = null;
					buildTree();
				}
			}
		};
		refreshAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("refresh_repository.gif"));
		refreshAction.setToolTipText(RMWEclipsePlugin.getResourceString("CallieView_createToolbarActions_refreshAction_setToolTipText"));
	
		// Callie Graphical
		subGraphAction = new Action("subGraph") {
			public void run() {
				showSubgraph();
			}
		};
		subGraphAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("SubGraph.ico"));
		subGraphAction.setToolTipText(RMWEclipsePlugin.getResourceString("CallieView_createToolbarActions_subGraphAction_setToolTipText"));
		
		subTreeAction = new Action("subTree") {
			public void run() {
				showSubtree();
			}
		};
		subTreeAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("SubTree.ico"));
		subTreeAction.setToolTipText(RMWEclipsePlugin.getResourceString("CallieView_createToolbarActions_subTreeAction_setToolTipText"));
		
		// Initial checks match the field defaults, SUBGRAPH for currentGraphMode and CALLEE for
		// currentTreeMode.
		subGraphAction.setChecked(true);
		subTreeAction.setChecked(false);
		
		// Zooms out graphics
		zoomOut = new Action(){
			public void run() {
				// Rounds down to a multiple of zoomStep: 75 gives 65, then counts down to 60; 25
				// gives 15, which is clamped to minZoomLevel 20.
				int i = zoomLevel - zoomStep;
				while (i >= minZoomLevel) {
					if( i % zoomStep == 0) break;
					i--;
				}
				if (i < minZoomLevel) i = minZoomLevel;
				zoomLevel = i;
				zoomAction = true;
				handleScale();
				zoomAction = false;
			}
		};
		zoomOut.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("minus.gif"));
		zoomOut.setToolTipText(RMWEclipsePlugin.getResourceString("CallieView_createToolbarActions_zoomOut_setToolTipText"));
		
		// Zooms in graphics
		zoomIn = new Action(){
			public void run() {
				// Rounds up to a multiple of zoomStep: 75 gives 85, then 90; 295 gives 305, which
				// stays above maxZoomLevel and is clamped to 300.
				int i = zoomLevel + zoomStep;
				while(i <=  maxZoomLevel) {
					if(i % zoomStep == 0)  break;
					i++;
				}
				if (i > maxZoomLevel) i = maxZoomLevel;
				zoomLevel = i;
				zoomAction = true;
				handleScale();
				zoomAction = false;
			}
		};
		zoomIn.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("plus.gif"));
		zoomIn.setToolTipText(RMWEclipsePlugin.getResourceString("CallieView_createToolbarActions_zoomIn_setToolTipText"));
		
		// Zoom
		zoomCombo =  new ControlContribution("Zoom"){
			// Called when the toolbar creates the contribution, which is added only in graphical
			// mode; the control is stored in combo so handleScale can show zoom changes made by
			// the buttons.
			protected Control createControl(Composite parent) {
				CCombo c = new CCombo(parent, SWT.BORDER);
				c.setItems(zoomItems);
				c.setText(zoomLevel + "%");
				setCombo(c);
				c.addModifyListener(new ModifyListener(){
					public void modifyText( ModifyEvent e ) {
						// Typed text such as "150%" or " 150 " becomes 150; text that is not a
						// number, or a value outside 20 to 300 such as the intermediate "15" while
						// typing 150, is ignored.
						String text = getCombo().getText().replaceAll("%","").trim();
						int percents;
						
						try {
							percents = Integer.parseInt(text);
						} catch (NumberFormatException  ex) {
							return;
						}
						
						if (percents < minZoomLevel || percents > maxZoomLevel) {
							return;
						}
						zoomLevel =  percents;
						zoomAction = true;
						handleScale();
						zoomAction = false;
					}
				});	
				return c;
			}
		};
		
		// Callie Tree mode
		callerHierarchyAction = new Action("callerHierarchy") {
			public void run() {
				showCallerHierarchy();
			}
		};
		callerHierarchyAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("callersgraph.ico"));
		callerHierarchyAction.setToolTipText(RMWEclipsePlugin.getResourceString("CallieView_createToolbarActions_callerHierarchyAction_setToolTipText"));
	
		calleeHierarchyAction = new Action("calleeHierarchy") {
			public void run() {
				showCalleeHierarchy();
			}
		};
		calleeHierarchyAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("callgraph.ico"));
		calleeHierarchyAction.setToolTipText(RMWEclipsePlugin.getResourceString("CallieView_createToolbarActions_calleeHierarchyAction_setToolTipText"));
		
		// The tree toggles start with the callee direction checked, matching currentTreeMode.
		callerHierarchyAction.setChecked(false);
		calleeHierarchyAction.setChecked(true);
	
		// The toolbar is filled once the actions exist; createToolbar is called again on every
		// layout switch.
		createToolbar();
	}

	/**
	 * Clears and refills the view toolbar for layoutMode: refresh always, then the subgraph,
	 * subtree and zoom controls in graphical mode, or the caller and callee toggles in
	 * hierarchical mode.
	 */
	final void createToolbar() {
		IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
		mgr.removeAll();
		mgr.add(refreshAction);
		mgr.add(new Separator());
		if (layoutMode.equals(GRAPHICAL)) {
			mgr.add(subGraphAction);
			mgr.add(subTreeAction);
			mgr.add(new Separator());
			mgr.add(zoomOut);
			mgr.add(zoomCombo);
			mgr.add(zoomIn);
		} else if (layoutMode.equals(HIERARCHICAL)) {
	
			mgr.add(callerHierarchyAction);
			mgr.add(calleeHierarchyAction);
		}
		mgr.update(false);
	}

	/**
	 * Gets combobox with zoom rates
	 * @return CCombo instance
	 */
	private CCombo getCombo() {
		return combo;
	}

	/**
	 * Sets combobox with zoom rates
	 * @param combo CCombo instance
	 */
	private void setCombo(CCombo combo) {
		this.combo = combo;
	}

	/**
	 * Performs necessary operations after changing zoom state.
	 * Applies settings to the diagram at the current scale.
	 *
	 */
	final void handleScale() {
		diagram.handleScale(zoomLevel);
		if (null != combo && !combo.isDisposed()) {
			// Shows the current zoom after every change. Text that already gives it, as typed,
			// is left as is, so setting it does not call the combo's listener again.
			if (!combo.getText().replaceAll("%", "").trim().equals(String.valueOf(zoomLevel))) combo.setText(zoomLevel + "%");
		}
	}

	/**
	 * Pushes the current preferences and filter flags into the workspace options: depths and the
	 * four filter booleans into the project options, box colours into the user options, each as
	 * the VALUE attribute of a node under the Callie case element.
	 */
	private void setProjectAndUserOptions(RMWWorkspace ws) throws LegacyException, RMWWorkspaceException {
		String xpathCallDepth        = "//CASE[@ID='Callie']//NUMBER[@NAME='CallDepth']";
		String callDepth             = PreferenceConstants.getPreferenceStore().getString("HyperCode_Callie_CallDepth");
			
		String xpathCallerDepth      = "//CASE[@ID='Callie']//NUMBER[@NAME='CallerDepth']";
		String callerDepth           = PreferenceConstants.getPreferenceStore().getString("HyperCode_Callie_CallerDepth");

		String xpathDefaultBoxColor  = "//CASE[@ID='Callie']//COLOR[@NAME='DefaultColor']";
		String defaultBoxColor       = PreferenceConstants.getPreferenceStore().getString("HyperCode_Callie_DefaultColor");

		String xpathSelectedBoxColor = "//CASE[@ID='Callie']//COLOR[@NAME='SelectedColor']";
		String selectedBoxColor      = PreferenceConstants.getPreferenceStore().getString("HyperCode_Callie_SelectedColor");

		String xpathShowGOTO         = "//CASE[@ID='Callie']//BOOL[@NAME='ShowGoto']"; 
		String xpathShowPERFORM      = "//CASE[@ID='Callie']//BOOL[@NAME='ShowPerform']"; 
		String xpathShowFOLLOWS      = "//CASE[@ID='Callie']//BOOL[@NAME='ShowFollows']";
		String xpathMergeLinks       = "//CASE[@ID='Callie']//BOOL[@NAME='MergeLinks']";
			
		// Colour preferences are comma separated triples packed into one integer with the third
		// value in the high byte: "10,20,30" gives 30*65536 + 20*256 + 10 = 1971210. Fewer than
		// three tokens or a non-numeric token throws, and the exception reaches the caller, which
		// logs it.
		StringTokenizer st = new StringTokenizer( defaultBoxColor, ",");
		Vector v = new Vector();
		while( st.hasMoreTokens() ) {
			String token = st.nextToken();
			v.add(token);
		}
		defaultBoxColor =  String.valueOf((Integer.valueOf((String) v.get(2)).intValue() << 16) +
									      (Integer.valueOf((String) v.get(1)).intValue() << 8) +
									      Integer.valueOf((String) v.get(0)).intValue());

		st = new StringTokenizer( selectedBoxColor, ",");
		v  = new Vector();
		while( st.hasMoreTokens() ) {
			String token = st.nextToken();
			v.add(token);
		}
		selectedBoxColor = String.valueOf((Integer.valueOf((String) v.get(2)).intValue() << 16) +
									      (Integer.valueOf((String) v.get(1)).intValue() << 8) +
									      Integer.valueOf((String) v.get(0)).intValue());
		
		// Depth strings are stored unchanged; getProjectOptions parses them back with
		// Integer.valueOf.
		ws.getProjectOptions().setAttribute(xpathCallDepth,        "VALUE", callDepth);
		ws.getProjectOptions().setAttribute(xpathCallerDepth,      "VALUE", callerDepth);
		ws.getProjectOptions().setAttribute(xpathShowGOTO,         "VALUE", String.valueOf(showGOTO));
		ws.getProjectOptions().setAttribute(xpathShowPERFORM,      "VALUE", String.valueOf(showPERFORM));			
	    ws.getProjectOptions().setAttribute(xpathShowFOLLOWS,      "VALUE", String.valueOf(showFOLLOWS));
		ws.getProjectOptions().setAttribute(xpathMergeLinks,       "VALUE", String.valueOf(mergeLinks));
		ws.getUserOptions().setAttribute(xpathDefaultBoxColor,     "VALUE", defaultBoxColor);
		ws.getUserOptions().setAttribute(xpathSelectedBoxColor,    "VALUE", selectedBoxColor);
	}
	
	/**
	 * Returns the callee depth at index 0 and the caller depth at index 1, or null when there is
	 * no file or RMW nature. Errors are logged, and a failure after allocation leaves zeros.
	 */
	private int[] getProjectOptions() {
		int[] values  = new int[2];
		
		RMWNature rmwnature = null;
		RMWWorkspace ws = null;

		if (currentIFile == null) {
			return null;
		}
		
		try {
			rmwnature = RMWModel.getRMWModel().getRMWNature(currentIFile);
			if (rmwnature == null) {
				return null;
			}
				
			ws = rmwnature.getRMWWorkspace();

			// The options are written before they are read, so the returned depths follow the
			// current preferences rather than values left earlier in the workspace.
			setProjectAndUserOptions(ws);
			String xpathCalleeDepth = "//CASE[@ID='Callie']//NUMBER[@NAME='CallDepth']";
			String xpathCallerDepth = "//CASE[@ID='Callie']//NUMBER[@NAME='CallerDepth']";

			values = new int[2];
			values[0] = Integer.valueOf(ws.getProjectOptions().getAttribute(xpathCalleeDepth, "VALUE")).intValue();
			values[1] = Integer.valueOf(ws.getProjectOptions().getAttribute(xpathCallerDepth, "VALUE")).intValue();
		
		} catch (Exception e) {
			RMWEclipsePlugin.log(e);
		}
		
		return values;
	}
	
	/***
	 * Redraws the current diagram
	 * @param input IFile supplied by the selection provider
	 * @param offset Cursor position inside the opened editor
	 */	
	public void drawDiagram(Object input, int offset) {
		// A null input is ignored; otherwise the call takes the same path as a workbench
		// selection, so the diagram or tree is rebuilt only when the input or paragraph differs
		// from what is shown.
		if (input == null) {
			return;
		}
		setSelection(input, offset);
	}
	
	/***
	 * Redraws the current diagram
	 */	
	final void drawDiagram() {
		try {
			// Without a file, paragraph or object ID there is nothing to ask for, so the diagram
			// is cleared.
			if (currentIFile == null || currentParagraph == null || currentSRntObjectID == null) {
				diagram.eraseDiagram();
				return;
			}
			HCCallie callie = null;
			File diagramFile = null;
			RMWNature rmwnature = RMWModel.getRMWModel().getRMWNature(currentIFile);
			// A file outside an RMW project leaves the diagram as it is.
			if (rmwnature == null) {
				return;
			}
			// The wait cursor goes on the control on top of the stack; the outer finally always
			// restores the arrow.
			stack.topControl.setCursor(hourGlassCursor);
			RMWWorkspace ws = rmwnature.getRMWWorkspace();
			setProjectAndUserOptions(ws);
			// The graph* snapshot records what the diagram is built for; the selection handlers
			// compare against it to choose between refocusing an existing box and redrawing.
			graphIFile        = currentIFile;
			graphParagraph    = currentParagraph;
			graphSRntObjectID = currentSRntObjectID;
			// getHCWS returns null when the object ID is not found or the lookup fails; then
			// nothing is drawn and the old diagram remains.
			LegacyHCWorkspace hcws = getHCWS(ws, graphSRntObjectID);
			if (hcws != null) {
				try {
					callie = new LegacyHCCallie(hcws);
					try {
						callie.setMode(currentGraphMode);
						diagramFile = callie.getDiagram(graphParagraph);
					} finally {
						// The native callie and workspace objects are closed once the diagram file is
						// produced, or its production fails, before it is parsed.
						callie.Close();
					}
				} finally {
					hcws.Close();
				}
				
				// The old figures are erased only after the native objects are closed, and also
				// when no diagram file came back.
				diagram.eraseDiagram();					
				if (diagramFile != null) {
					DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
					// do not resolve external entities or DTDs of the diagram file
					docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					DocumentBuilder docBuilder = docFactory.newDocumentBuilder();					
					Document doc = docBuilder.parse(diagramFile);
					diagram.addScalableFreeform();
					//Calculate the Invisible Figure's size
					int maxX = 0;
					int maxY = 0;
					
					//	Process all Box elements
					NodeList nodeList = doc.getElementsByTagName("Box");
					// Each Box with attributes becomes a TBox positioned from its Width, Height,
					// Left and Top attributes; a missing attribute makes getNamedItem return null
					// and ends the whole drawing through the outer catch.
					for (int i = 0; i < nodeList.getLength(); ++i) {
						Node node = nodeList.item(i);
						
						if (node.hasAttributes()) {
							NamedNodeMap nnmap = node.getAttributes();
							TBox box = new TBox(diagram, nnmap.getNamedItem("Shape").getNodeValue());									
							
							// Strip Paragraph from Key
							String key = nnmap.getNamedItem("Key").getNodeValue();
							// The key keeps only what follows the first &#0010; marker, so
							// "X&#0010;Y" becomes "Y"; keys without the marker are kept whole.
							int index = key.indexOf("&#0010;");
							if (index != -1)
								key = key.substring(key.indexOf("&#0010;") + "&#0010;".length());
							
							box.setKey(key);
							box.setWidth(Integer.valueOf(nnmap.getNamedItem("Width").getNodeValue()));
							box.setHeight(Integer.valueOf(nnmap.getNamedItem("Height").getNodeValue()));
							box.setLeft(Integer.valueOf(nnmap.getNamedItem("Left").getNodeValue()));
							box.setTop(Integer.valueOf(nnmap.getNamedItem("Top").getNodeValue()));
							box.setNewBounds();
													
							box.setLabel(nnmap.getNamedItem("Text").getNodeValue());
							
							// Color is parsed as a long; a value that is not a number throws and
							// ends the drawing.
							long value = Long.valueOf(nnmap.getNamedItem("Color").getNodeValue()).longValue();
							box.setColor(value);
							
							// The current paragraph's box colour becomes the static
							// selectionColor, shared by every view instance, and that box the
							// initially selected figure; every other box overwrites
							// nonselectionColor, so the last one parsed wins.
							if (box.isCurrentParagraph()) {
								selectionColor = box.getColor();
								currentFigure = box;
							} else {
								nonselectionColor = box.getColor();
							}
							
							// maxX and maxY track the furthest bottom-right corner: boxes ending
							// at (120, 40) and (80, 200) give bounds 0, 0, 120, 200.
							if(maxX < box.getBounds().getBottomRight().x) {
								maxX = box.getBounds().getBottomRight().x;
							}					
						
							if(maxY < box.getBounds().getBottomRight().y) {
								maxY = box.getBounds().getBottomRight().y;
							}
							// Creating the listener registers it on the box, which makes the box
							// respond to presses and double clicks.
							new DiagramMouseListener(this, box);
						}
					}
					
					// The diagram bounds come from the boxes only and are set before edges are
					// added.
					diagram.setNewBounds(new Rectangle(0, 0, maxX, maxY));
															
					// Process Edge elements
					nodeList = doc.getElementsByTagName("Edge");
					for (int j = 0; j < nodeList.getLength(); ++j) {
						Node node = nodeList.item(j);
						if (node.hasAttributes()) {
							// Edges take their Tag, Color and Path from attributes; the path is
							// initialized before end decorations are added and finalized after
							// them.
							TEdge edge = new TEdge(diagram);  
							NamedNodeMap nnmap = node.getAttributes();									
							edge.setTag(nnmap.getNamedItem("Tag").getNodeValue());
							
							long value = Long.valueOf(nnmap.getNamedItem("Color").getNodeValue()).longValue();
							edge.setColor(value);
						
							edge.initializePath(nnmap.getNamedItem("Path").getNodeValue());						
							// Process each of the the Edge's end
							NodeList edgeEnds = node.getChildNodes();
							// Child 0 of an Edge decorates the first point and every later child
							// the last point; "arrow" and "one" add a decoration, while "none",
							// "many" and any other style add nothing.
							for (int k = 0; k <edgeEnds.getLength(); ++k) {
								Node edgeEnd = edgeEnds.item(k);
								String deco = edgeEnd.getAttributes().getNamedItem("Style").getNodeValue();
								
								if (deco.equalsIgnoreCase("none")) {
									// no decoration
								} else if (deco.equalsIgnoreCase("arrow")) {
									edge.addArrow((k == 0)?"first_point"  : "last_point");
								} else if (deco.equalsIgnoreCase("many")) {
									// no decoration
								} else if (deco.equalsIgnoreCase("one")){
									edge.addOne((k == 0)?"first_point"  : "last_point");
								}
							}							
							edge.finalizePath();
							new DiagramMouseListener(this, edge);
						}
					}
					// The diagram file is deleted once every box and edge has been read from it.
					diagramFile.delete();
				}
				// Reapplies the current zoom to the new figures and updates the combo text.
				handleScale();
			}
		} catch (Exception e) {
			RMWEclipsePlugin.log(e);
		} finally {
			stack.topControl.setCursor(arrowCursor);
		}		
	}

	/**
	 * Erases the graph and the tree
	 */
	private void clearView() {
		// Resetting graphParagraph makes the redraw condition in the selection handlers hold on
		// the next graphical selection.
		graphParagraph = null;
		if (layoutMode.equals(GRAPHICAL)) {
			diagram.eraseDiagram();					
		} else if (layoutMode.equals(HIERARCHICAL) && viewer != null) { // hierarchical layout
			// Clearing the input empties the tree; the hier* fields are left as they are.
			viewer.setInput(null);
		}
	}

	/***
	 * Creates the tree 
	 */	
	final void buildTree() {
		// Builds the tree root for currentParagraph in the direction chosen by
		// calleeHierarchyAction; the root's direct children are computed here and deeper levels by
		// the content provider as nodes expand.
		if (currentIFile != null   && 
			currentParagraph != null &&
			currentSRntObjectID != null) {
			// The check below skips the rebuild when the same program object and paragraph ID are
			// already shown and no filter or preference change has set forceTreeRefresh.
			try {
				// Did not change anything 
				if (hierSRntObjectID!=null && hierSRntObjectID.equals(currentSRntObjectID) &&
					hierParagraph  !=null    && hierParagraph.getObjectID().equals(currentParagraph.getObjectID()) && !forceTreeRefresh){
					return;
				}
				
				// The paragraph is fetched again by its object ID through a database opened and
				// closed for this lookup.
				HCObject hcObj = getHCObject(currentIFile, currentParagraph.getObjectID());
				HyperviewElement newHE = null;
				if(calleeHierarchyAction.isChecked()) {
					newHE = getCalleeHierarchy(new HyperviewElement(currentIFile, hcObj, currentSRntObjectID));
				} else {
					newHE = getCallerHierarchy(new HyperviewElement(currentIFile, hcObj, currentSRntObjectID));
				}
				if(newHE == null) return;
				
				// Redraw is suspended while the input changes, and depths are read before setInput
				// because the content provider compares element levels against them.
				viewer.getControl().setRedraw(false);
				
				calleeCallerDepths = getProjectOptions();
				
				viewer.setInput(newHE);
				viewer.expandToLevel(1);
				viewer.getControl().setRedraw(true);
				
				// The hier* fields are updated only after the new input is set; an exception
				// anywhere above is swallowed without logging and leaves them unchanged.
				hierIFile        = currentIFile;
				hierParagraph    = currentParagraph;
				hierSRntObjectID = currentSRntObjectID;
			} catch (Exception e) {
			}
		}
	}


	/***
	 * Creates the tree for the paragraph at the given offset
	 */	
	private void buildTree(int offset) {
		if (currentIFile   != null &&
			currentParagraph != null &&
			currentSRntObjectID != null) {
			try {
				// Did not change anything 
				if (hierSRntObjectID != null &&
					hierSRntObjectID.equals(currentSRntObjectID) &&
					hierParagraph    != null &&
				    hierParagraph.getObjectID().equals(currentParagraph.getObjectID())) {
					return;
				}
			} catch (Exception e) {
				return;
			}
			
			HyperviewElement newHE = null;
			try {
				HCQuery hcqroots = ctx.getDB().getRoots();
				try {
				while(!hcqroots.EOF()) {
					HCObject root = hcqroots.getObject();
					HCObject hco = getHCObject(root, offset);
					if(hco == null) {
						hcqroots.MoveNext();
						continue;
					}
					HyperviewElement temp = new HyperviewElement(currentIFile, getParagraph(hco), currentSRntObjectID);
					if(calleeHierarchyAction.isChecked()) {
						newHE = getCalleeHierarchy(temp);
					} else {
						newHE = getCallerHierarchy(temp);
					}
					break;
				}
				} finally {
					hcqroots.Close();
				}
			} catch (Exception e) {
				return;
			}

			if(newHE == null) return;
			
			viewer.getControl().setRedraw(false);
			
			calleeCallerDepths = getProjectOptions();
			
			viewer.setInput(newHE);
			viewer.expandToLevel(1);
			viewer.getControl().setRedraw(true);
			
			hierIFile        = currentIFile;
			hierParagraph    = currentParagraph;
			hierSRntObjectID = currentSRntObjectID;
		}
	}
	
	/**
	 * Replaces the children of he with the paragraphs its paragraph reaches: for every GOTO or
	 * PERFORM below it whose type passes showGOTO or showPERFORM, each declaration it refers to
	 * becomes a child tagged with that relation type. With showFOLLOWS the next paragraph is added
	 * as a ctFollows child. A missing HC object returns null; other errors are logged and the
	 * children built so far are kept.
	 */
	private HyperviewElement getCalleeHierarchy(HyperviewElement he) {
		try {
			HCObject objPar = he.getHCObject();
			if (objPar == null) {
				return null;
			}
			
			// Clearing first lets the content provider call this repeatedly on the same element
			// without piling up children.
			he.removeChildren();
			HCQuery qCalls = objPar.getSubTree("GOTO|PERFORM");
			while (!qCalls.EOF()) {
				// Get callee in the recorded order and generate the pairs for the call tree
				HCQuery qCalled = qCalls.getObject().getRelated("Declaration");
				// Any statement whose entity name is not GOTO is treated as PERFORM.
				int et = (qCalls.getObject().getEntityName().equals("GOTO"))?HCCallie.ctGoto:HCCallie.ctPerform;
				if((et == HCCallie.ctGoto && showGOTO)||
				   (et == HCCallie.ctPerform && showPERFORM)){
					while (!qCalled.EOF()) {
						// Represent SECTION as its paragraph
						HyperviewElement elem = null;
						if (qCalled.getObject().getEntityName().equals("SECTION")) {
							HCQuery qPar = qCalled.getObject().getSubTree("PAR");
							// A SECTION with no PAR in its subtree adds nothing.
							if (!qPar.EOF()) {
								// With mergeLinks a target is skipped when he.hasChild reports it
								// for this relation type, so a paragraph that PERFORMs B twice
								// shows B once; without it B appears twice.
								if (mergeLinks) {
									if (!he.hasChild(qPar.getObject(), et)) {
										elem = new HyperviewElement(he, qPar.getObject(), currentSRntObjectID);
									}
								} else {
									elem = new HyperviewElement(he, qPar.getObject(), currentSRntObjectID);
								}
							}
							qPar = null;
						} else {					
							if (mergeLinks) {
								// do not add several elements to the same parent if it already exists
								if (!he.hasChild(qCalled.getObject(), et)) {
									elem = new HyperviewElement(he, qCalled.getObject(), currentSRntObjectID);
								}
							} else {
								elem = new HyperviewElement(he, qCalled.getObject(), currentSRntObjectID);
							}
						}
						if (elem != null) {
							elem.setRelationType(et);
						}
						qCalled.MoveNext();
					}
				}			
				qCalls.MoveNext();
			}
			
			// Only the first related next paragraph is added, and mergeLinks does not apply to it.
			if(showFOLLOWS) {
				qCalls = objPar.getRelated("Next paragraph");
				if(!qCalls.EOF()) {
					HyperviewElement elem  = new HyperviewElement(he, qCalls.getObject(), currentSRntObjectID);
					elem.setRelationType(HCCallie.ctFollows);
				}
			}
			qCalls = null; 
		} catch (Exception e) {
			RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("CallieView_getCalleeHierarchy_logmsg"), e);
		}
		return he;
	}
		
	/**
	 * Replaces the children of he with the paragraphs that call its paragraph. It climbs to the
	 * enclosing DIVISION whose Kind is Procedure, then scans every GOTO and PERFORM there, keeping
	 * those whose declaration, or a SECTION's first PAR, is this paragraph; the child is the
	 * paragraph containing the calling statement. Without such a division he is returned with no
	 * children.
	 */
	private HyperviewElement getCallerHierarchy(HyperviewElement he) {
		try {
			HCObject objPar = he.getHCObject();
			if (objPar == null) {
				return null;
			}
			
			he.removeChildren();
			
			// Get the owner procedure
			HCObject parent = objPar.getParent();
			while (parent != null) {
				if (parent.getEntityName().equals("DIVISION") &&
					parent.getAttribute("Kind").equals("Procedure")) {
					break;
				}
				parent = parent.getParent();
			}				
			if (parent == null) return he;
			
			// Every call in the division is examined on each expansion, so the cost grows with the
			// size of the division rather than with the number of callers.
			HCQuery qCalled, qCalls = parent.getSubTree("GOTO|PERFORM");
			while (!qCalls.EOF()) {
				// Find the calls whose target is this paragraph
				qCalled = qCalls.getObject().getRelated("Declaration");
				int et = (qCalls.getObject().getEntityName().equals("GOTO"))?HCCallie.ctGoto:HCCallie.ctPerform;
				if((et == HCCallie.ctGoto && showGOTO)||
				   (et == HCCallie.ctPerform && showPERFORM)){
					while (!qCalled.EOF()) {
						// Represent SECTION as its paragraph
						HyperviewElement elem = null;
						if (qCalled.getObject().getEntityName().equals("SECTION")) {
							HCQuery qPar = qCalled.getObject().getSubTree("PAR");
							// A section counts as this paragraph only when its first PAR has the
							// same object ID.
							if (!qPar.EOF() && qPar.getObject().getObjectID().equals(objPar.getObjectID())) {
								if (mergeLinks) {
									// getParagraph climbs from the calling statement to its PAR,
									// so with mergeLinks two calls made from one paragraph give a
									// single child.
									if (!he.hasChild(getParagraph(qCalls.getObject()), et)) {
										elem = new HyperviewElement(he, getParagraph(qCalls.getObject()), currentSRntObjectID);
									}
								} else {
									elem = new HyperviewElement(he, getParagraph(qCalls.getObject()), currentSRntObjectID);
								}
							}
							qPar = null;
						} else {
							if (qCalled.getObject().getObjectID().equals(objPar.getObjectID())) {
								if (mergeLinks) {
									// do not add several elements to the same parent if it already exists
									if (!he.hasChild(getParagraph(qCalls.getObject()), et)) {
										elem = new HyperviewElement(he, getParagraph(qCalls.getObject()), currentSRntObjectID);
									}
								} else {
									elem = new HyperviewElement(he, getParagraph(qCalls.getObject()), currentSRntObjectID);
								}
							}
						}
						if (elem != null) {
							elem.setRelationType(et);
						}
						qCalled.MoveNext();
					}
				}
				qCalls.MoveNext();
			}
			
			// The previous paragraph is the FOLLOWS caller, mirroring the next-paragraph child of
			// the callee tree.
			if(showFOLLOWS) {
				HCQuery qPrevious = objPar.getRelated("Previous paragraph");
				if(!qPrevious.EOF()) {
					HyperviewElement elem = new HyperviewElement(he, qPrevious.getObject(), currentSRntObjectID);
					elem.setRelationType(HCCallie.ctFollows);
				}
			}
		} catch (Exception e) {
			RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("CallieView_getCallerHierarchy_logmsg"), e);
		}
		return he;
	}
	
	/**
	 * Wraps the repository object for the given ID in a LegacyHCWorkspace; a null workspace, an
	 * unknown ID or any exception gives null. The caller owns the result and must Close it, as
	 * drawDiagram does.
	 */
	private LegacyHCWorkspace getHCWS(RMWWorkspace ws, String sRntObjectID) {
		LegacyHCWorkspace hcws = null;
		IRntObject rntoProgram = null;
		try {
			if (ws != null) {
				rntoProgram = ws.getRepository().Object(sRntObjectID);
				if (rntoProgram != null) {
					hcws = new LegacyHCWorkspace(ws, rntoProgram);
				}
			}
		} catch (Exception e) {
		}
		return hcws;
	}
	
	/**
	 * Resolves any HC object to a paragraph by climbing parents: a PAR is returned as is, a
	 * SECTION yields the first PAR in its subtree, anything else recurses on its parent, and
	 * running out of parents gives null. A statement inside a paragraph thus resolves to that
	 * paragraph, and a SECTION with no PAR continues with its own parent.
	 */
	private HCObject getParagraph(HCObject hcObj) {
		if (hcObj == null) {
			return null;
		}
		try {
			if (hcObj.getEntityName().equalsIgnoreCase("PAR")) {
				return hcObj;
			} else if (hcObj.getEntityName().equalsIgnoreCase("SECTION")) {
				HCQuery qPar = hcObj.getSubTree("PAR");
				if (!qPar.EOF()) {
					return qPar.getObject();
				}							
			} 
			return getParagraph(hcObj.getParent());
		} catch (HCException e) {
			RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("CallieView_getParagraph_logmsg"), e);
			return null;
		}
	}

	/**
	 * Fills action instances with functionality for each action
	 */
	private void createGeneralActions() {
		// Reveals the selected HC object's source in the file's editor, but only when the view is
		// not linked with the editor, the selection holds a HyperviewElement and the current input
		// is a workspace IFile.
		clickAction = new Action() {
			public void run() {
				ISelection selection = getSelection();
				if (!(selection instanceof IStructuredSelection)) {
					return;
				}
				Object obj = ((IStructuredSelection)selection).getFirstElement();
		
				if (linkWithEditor || !(obj instanceof HyperviewElement)) {
					return;
				}
		
				try {
					HCObject hcobj = ((HyperviewElement)obj).getHCObject();
					if (hcobj == null || !(currentIFile instanceof IFile)) {
						return;
					}
					IWorkbenchPage page = RMWEclipsePlugin.getActivePage();
					if (page == null) {
						return;
					}
					// show the selected object in the editor without taking the focus away
					IEditorPart editor = IDE.openEditor(page, (IFile) currentIFile, false);
					if (editor instanceof ITextEditor) {
						// getToSel is inclusive, hence the +1: from 100 and to 149 select 50
						// characters. Any failure while opening or selecting is ignored.
						int from = hcobj.getFromSel();
						int to = hcobj.getToSel();
						((ITextEditor) editor).selectAndReveal(from, to - from + 1);
					}
				} catch (Exception e){
				}			
			}
		};
	}

	/**
	 * Creates context menu actions 
	 */
	private void createMenuActions() {
		linkWithEditorAction =
			new Action(
				RMWMessages.getString("LinkWithEditor.text"), //$NON-NLS-1$
				Action.AS_CHECK_BOX) {
				// Turning the link on replays the last workbench selection and rebuilds the
				// current representation; turning it off only stops following selections. Either
				// way the state is written to the preference store at once.
				public void run() {
					linkWithEditor = isChecked();
					if (linkWithEditor) {
						if (currentSelection instanceof IStructuredSelection) {
							setSelectionFromOtherParts();
						} else if (currentSelection instanceof ITextSelection) {
							setSelectionFromEditor();
						}
						if (layoutMode.equals(GRAPHICAL)) {
							drawDiagram();
						} else if (layoutMode.equals(HIERARCHICAL)){
							buildTree();
						}			
					}
					saveState();
				}
			};
		linkWithEditorAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("refresh_repository.gif"));
		linkWithEditorAction.setChecked(linkWithEditor);
		
		layoutSubMenu = new MenuManager( RMWMessages.getString("LayoutActionGroup.label"));
		
		graphicalAction =
			new Action(
				RMWMessages.getString("LayoutActionGroup.graphicalLayoutAction.label"), //$NON-NLS-1$
				Action.AS_RADIO_BUTTON) {
				// Both radio actions are set explicitly; if the layout is already graphical
				// nothing else happens.
				public void run() {
					graphicalAction.setChecked(true);
					hierarchicalAction.setChecked(false);
					
					if (layoutMode.equals(GRAPHICAL)) {
						return;	
					}
					layoutMode = GRAPHICAL;
					
					// The toolbar is refilled for the new mode and the arrow cursor set on the
					// outgoing top control before topControl switches to the diagram.
					createToolbar();
					
					//SetCursor to stack control
					stack.topControl.setCursor(arrowCursor);
					
					// Set Graphical image
					setTitleImage(RMWEclipsePlugin.getDefault().getImage("Callie.gif"));
				
					// Show graphical representation
					viewer.getControl().setVisible(false);
					diagram.setVisible(true);
					stack.topControl = diagram;
					
					// Update the graphic view
					if (currentIFile != null   &&
						currentParagraph != null &&
						currentSRntObjectID != null) {
						// A diagram is drawn only when a file, paragraph and object ID are known;
						// otherwise whatever the diagram last held stays.
						drawDiagram();
					}
				}
			};
		graphicalAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("Callie.gif"));
		graphicalAction.setChecked(layoutMode.equals(GRAPHICAL));
		layoutSubMenu.add(graphicalAction);
		
		hierarchicalAction =
			new Action(
				RMWMessages.getString("LayoutActionGroup.hierarchicalLayoutAction.label"), //$NON-NLS-1$
				Action.AS_RADIO_BUTTON) {
				// Mirror of the graphical action: switches the stack to the tree and its toolbar.
				public void run() {
					graphicalAction.setChecked(false);
					hierarchicalAction.setChecked(true);
					
					if (layoutMode.equals(HIERARCHICAL)) {
						return;	
					}
					layoutMode = HIERARCHICAL;
					
					createToolbar();

					//SetCursor to stack control
					stack.topControl.setCursor(arrowCursor);

					// Set Hierarchical image
					setTitleImage(RMWEclipsePlugin.getDefault().getImage("call_hierarchy.gif"));

					// Show hierachical representation
					diagram.setVisible(false);
					viewer.getControl().setVisible(true);
					stack.topControl = viewer.getControl();
					
					// Update the tree view	
					if (currentIFile != null   &&
						currentParagraph != null &&
						currentSRntObjectID != null) {
						// buildTree may still skip when the same paragraph's tree is already
						// built.
						buildTree();
					}
				}
			};
		hierarchicalAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("hierarchicalLayout.gif"));
		hierarchicalAction.setChecked(!layoutMode.equals(GRAPHICAL));
		layoutSubMenu.add(hierarchicalAction);
		
		// The dialog's input is this view, which the provider ignores: it always offers the four
		// filterElements labels.
		IStructuredContentProvider contentProvider = new IStructuredContentProvider(){
			private Object[] elements = new Object[] {CallieView.filterElements[0], CallieView.filterElements[1], 
					CallieView.filterElements[2], CallieView.filterElements[3]};  
	
			public Object[] getElements(Object element) {
				return elements;
			}
			 
			public void dispose() {
			}
	 
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
			
		};
		// One dialog instance is created here and reused by every run of filtersAction; its
		// initial selection is refreshed after each OK so it reopens with the last choice.
		ListSelectionDialog dialog = new ListSelectionDialog(null, this, contentProvider, new LabelProvider(), RMWMessages.getString("FiltersDialog.text"));
		dialog.setInitialElementSelections(filterSelection);
		dialog.setTitle(RMWMessages.getString("FiltersDialog.caption"));
	
		filtersAction =
			new Action(
				RMWEclipsePlugin.getResourceString("RepositoryView_makeActions_fFiltersAction_Text")) {
				public void run() {
					if (dialog.open() != Window.OK) {
						return;
					}
					// dialog.getResult holds the checked labels; each flag becomes true exactly
					// when its label is found in filterSelection.
					filterSelection = new ArrayList(Arrays.asList(dialog.getResult()));
					dialog.setInitialElementSelections(filterSelection);
					boolean redraw = false;
									
					boolean oldShowGOTO    = showGOTO;
					boolean oldShowPERFORM = showPERFORM;
					boolean oldShowFOLLOWS = showFOLLOWS;
					boolean oldMergeLinks  = mergeLinks;

					if (filterSelection.indexOf(CallieView.filterElements[0]) != -1) {
						showGOTO = true;
					} else {
						showGOTO = false;
					}

					if (filterSelection.indexOf(CallieView.filterElements[1]) != -1) {
						showPERFORM = true;
					} else {
						showPERFORM = false;
					}

					if (filterSelection.indexOf(CallieView.filterElements[2]) != -1) {
						showFOLLOWS = true;
					} else {
						showFOLLOWS = false;
					}
					
					if (filterSelection.indexOf(CallieView.filterElements[3]) != -1) {
						mergeLinks = true;
					} else {
						mergeLinks = false;
					}

					// Any changed flag sets forceTreeRefresh and triggers a single rebuild;
					// unchecking only GOTO, for example, flips showGOTO and redraws once, while OK
					// with no change redraws nothing.
					if (oldMergeLinks != mergeLinks) {
						forceTreeRefresh = true;
						redraw = true;
					}

					if (oldShowGOTO != showGOTO) {
						forceTreeRefresh = true;
						redraw = true;
					}

					if (oldShowPERFORM!= showPERFORM) {
						forceTreeRefresh = true;
						redraw = true;
					}

					if (oldShowFOLLOWS!= showFOLLOWS) {
						forceTreeRefresh = true;
						redraw = true;
					}

					// redraw only if a filter changed
					if (redraw) {
						if (layoutMode.equals(GRAPHICAL)) {
							drawDiagram();							
						} else if (layoutMode.equals(HIERARCHICAL)) {
							buildTree();
						}
					}
				}
			};
		filtersAction.setDisabledImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("filter_ps.gif"));
		filtersAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("filter_ps.gif"));
			
		// creates menu
		createMenu();
	}
	
	/**
	 * Fills menu actions to the menu manager
	 */
	private void createMenu() {
		// Get the view menu
		IMenuManager menu = getViewSite().getActionBars().getMenuManager();
		
		// Menu order: filters, separator, layout submenu, separator, link with editor.
		menu.add(filtersAction);
		menu.add(new Separator());
		menu.add(layoutSubMenu);
		menu.add(new Separator());
		menu.add(linkWithEditorAction);
	}
	
	/*
	 * @see ISelectionProvider#addSelectionChangedListener(ISelectionChangedListener)
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		// The IDENTITY list compares listeners by reference and ignores a second add of the same
		// instance.
		selectionChangedListeners.add(listener);
	}
	
	/*
	 * @see ISelectionProvider#getSelection()
	 */
	public ISelection getSelection() {
		// Returns the last selection, whether it came from the workbench through selectionChanged
		// or from this view's own tree and diagram.
		return currentSelection;
	}
	
	/*
	 * @see ISelectionProvider#removeSelectionChangedListener(ISelectionChangedListener)
	 */
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionChangedListeners.remove(listener);
	}
	
	/*
	 * @see ISelectionProvider#setSelection(ISelection)
	 */
	public void setSelection(ISelection selection) {
		// Only stores and broadcasts the selection; it does not change the tree or diagram.
		currentSelection = selection;
		fireSelectionChanged(new SelectionChangedEvent(this, currentSelection));
	}
	
	/**
	 * Notifies the registered selection listeners of a selection change.
	 */
	protected void fireSelectionChanged(final SelectionChangedEvent event) {
		// Each listener runs through SafeRunnable, so an exception in one is handled there and the
		// remaining listeners are still notified.
		Object[] listeners = selectionChangedListeners.getListeners();
		for (int i = 0; i < listeners.length; i++) {
			final ISelectionChangedListener l = (ISelectionChangedListener)listeners[i];
			Platform.run(new SafeRunnable(){
				public void run() {
					l.selectionChanged(event);
				}
			});
		}
	}
	
	/**
	 * Deselecting restores the base colour, lightGray for the current paragraph's box and
	 * nonselectionColor otherwise, and removes the border from every figure in the diagram;
	 * selecting applies selectionColor and the box's selection border and scrolls it into view.
	 */
	private void setFigureSelected(TBox figure, boolean select) {
		if(!select) {
			if (figure.isCurrentParagraph()) {
				figure.setColor(paragraphColor);
			} else {
				figure.setColor(nonselectionColor);
			}
			List list = diagram.getContents().getChildren();
			for (int i = 0; i < list.size(); i++) {
				((IFigure)list.get(i)).setBorder(null);
			}
		} else {
			figure.setColor(selectionColor);
			figure.setBorder(figure.getSelectionBorder());
			diagram.makeFigureVisible(figure);
		}
	}

	/**
	 * Changes focus color on the diagram
	 */
	private void changeFocus(TBox figure) {
		// Recolours every box to its base colour and then the given one with selectionColor,
		// without borders; used when a selection elsewhere lands on a box already in the diagram.
		List list = diagram.getContents().getChildren();

		for (int i=0; i< list.size(); i++) {
			IFigure ifigure = ((IFigure)list.get(i));
			if (ifigure instanceof TBox) {
				if (((TBox)ifigure).isCurrentParagraph()) {
					((TBox)ifigure).setColor(paragraphColor);
				} else {
					((TBox)ifigure).setColor(nonselectionColor);
				}
			}
		}
		figure.setColor(selectionColor);

		diagram.makeFigureVisible(figure);
	}

	/**
	 * @see ISelectionListener#selectionChanged(IWorkbenchPart, ISelection)
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// The part is recorded before the null check. Selections made in this view are stored but
		// not processed; editors go to setSelectionFromEditor and every other part to
		// setSelectionFromOtherParts.
		currentPart = part;
		
		if (selection == null) {
			return;
		}
		
		currentSelection = selection;
		
		// selection coming from this view
		if (part instanceof CallieView) {
			return;
		}
		if (part instanceof IEditorPart) {
			setSelectionFromEditor();
		} else {
			setSelectionFromOtherParts();
		}
	}

	/**
	 * Processes selection from editor
	 */
	final void setSelectionFromEditor() {
		// Follows text selections in the active editor while linked: non-COBOL files clear the
		// view, a new file gets a fresh HCContext and object ID, and the caret offset is resolved
		// to its paragraph.
		if (currentSelection instanceof ITextSelection) {
			if (!linkWithEditor) return;
			
			IEditorPart editor = RMWEclipsePlugin.getActivePage().getActiveEditor();
			if (editor == null) {
				return;
			}
			IEditorInput eInput = editor.getEditorInput();
			if (eInput instanceof IFileEditorInput) {
				try {
				  String fileType = RMWUtil.getObjectType(((IFileEditorInput)eInput).getFile().getFileExtension());
				  if (fileType == null || !fileType.equals("COBOL")) {
					  clearView();
					  return;
				  }
				  // The context is reused while the same file stays selected, so moving the caret
				  // does not rebuild it.
				  if (currentIFile == null || ctx == null || 
				  (!((IFileEditorInput)eInput).getFile().equals(currentIFile))) {
					  currentIFile = ((IFileEditorInput)eInput).getFile();	
					  ctx = null;
					  ctx = new HCContext(currentIFile);
					  if (ctx == null || ctx.getFile() == null) {
							clearView();
							return;
					  }
					  currentSRntObjectID = ctx.getObjectID();
				  }
				  // The offset resolves to the deepest HC object containing it and then to its
				  // paragraph; no paragraph clears the view.
				  int offset = ((ITextSelection)currentSelection).getOffset();
				  currentParagraph = getParagraph(getHCObject(offset));
				  if(currentParagraph == null) {
					  clearView();
					  return;
				  }
				  
				  // If the diagram was built for the same program and already has a box for the
				  // paragraph, that box is only highlighted and scrolled to, with no redraw.
				  if(layoutMode.equals(GRAPHICAL) && linkWithEditor && graphSRntObjectID != null &&  graphSRntObjectID.equals(currentSRntObjectID)) {
					  TBox box = diagram.getBox(currentParagraph.getObjectID());
					  if(box != null) {
						// figure is highlighted within the graph
						if (currentFigure != null && currentFigure instanceof TEdge) {
							((TEdge)currentFigure).setFigureSelected(false);
						}
						changeFocus(box);
						handleScale();
						currentFigure = box;
					  	return;
					  }
				  }
					
				  if (layoutMode.equals(GRAPHICAL)) {
					  // Otherwise a redraw happens when no diagram snapshot exists or its program
					  // or paragraph differs from the current one; the same paragraph without a
					  // box, for example, is not redrawn.
					  if (graphSRntObjectID == null                   ||
						  graphParagraph    == null                   ||
						  ((graphSRntObjectID != null && graphParagraph != null) &&
						   (!graphSRntObjectID.equals(currentSRntObjectID) ||
							(graphSRntObjectID.equals(currentSRntObjectID) && !graphParagraph.getObjectID().equals(currentParagraph.getObjectID()))))) {
						drawDiagram();
					  }
				  } else if (layoutMode.equals(HIERARCHICAL)) { // hierarchical layout
					  // buildTree applies its own unchanged check.
					  buildTree();
				  }					
				} catch (LegacyException e) {
					RMWEclipsePlugin.log(e);
					currentIFile = null;
					clearView();
				}
			}
		}
	}

	/**
	 * Processes selection from another part
	 */
	final void setSelectionFromOtherParts() {
		// Only IRMWElement selections other than RNT_ELEMENT are followed, using the element's
		// resource and the start of its source range as the offset.
		if (!linkWithEditor) return;
		if (currentSelection instanceof IStructuredSelection) {
			Object first = ((IStructuredSelection)currentSelection).getFirstElement();
			if (first instanceof IRMWElement && ((IRMWElement)first).getType() != IRMWElement.RNT_ELEMENT) {
				Object input = ((IRMWElement)first).getResource();
				int offset = ((IRMWElement)first).getFromSel();
				setSelection(input, offset);
			}
		} 
	}

	/**
	 * Sets new selection
	 */
	private void setSelection(Object input, int offset) {
		// Same resolution and redraw rules as setSelectionFromEditor, but for any resource and
		// offset, with the file extension checked through the resource's project provider.
		try {
			IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(input);
			String fileType = RMWUtil.getObjectType(provider.getFileExtension(input));
			if (fileType == null || !fileType.equals("COBOL")) {
					clearView();
					return;
			}

			if (currentIFile == null || ctx == null || 
				 (!input.equals(currentIFile))) {
				currentIFile = input;
				ctx          = null;
				ctx = new HCContext(currentIFile);
					
				if (ctx == null || ctx.getFile() == null) {
					clearView();
					return;
				}
				currentSRntObjectID = ctx.getObjectID();
			}
			
			// Get currentParagraph
			currentParagraph = getParagraph(getHCObject(offset));
			
			if (currentParagraph == null) {
				clearView();
				return;
			}
			  
			if ((layoutMode.equals(GRAPHICAL)) && (linkWithEditor) && (graphSRntObjectID != null) && (graphSRntObjectID.equals(currentSRntObjectID))) {
				TBox box = diagram.getBox(currentParagraph.getObjectID());
				if (box != null) {
					if (currentFigure != null && currentFigure instanceof TEdge) {
						((TEdge)currentFigure).setFigureSelected(false);
					}
					changeFocus(box);
					handleScale();
					currentFigure = box;
					return;
				}
			}
			
			if (layoutMode.equals(GRAPHICAL)) {
				if (graphSRntObjectID == null                   ||
					graphParagraph    == null                   ||
					((graphSRntObjectID != null && graphParagraph != null) &&
					  (!graphSRntObjectID.equals(currentSRntObjectID) ||
					   (graphSRntObjectID.equals(currentSRntObjectID) && !graphParagraph.getObjectID().equals(currentParagraph.getObjectID()))))) {
					drawDiagram();
				}
			} else if (layoutMode.equals(HIERARCHICAL)) { // hierarchical layout
				buildTree();
			}					
		} catch (LegacyException e) {
			RMWEclipsePlugin.log(e);
			currentIFile = null;
			clearView();
		}
	}

	/**
	 * Descends from root to the deepest child whose inclusive source range holds offset: with
	 * offset 150, a child spanning 100 to 300 and its child spanning 140 to 160, the latter is
	 * returned. Only the first matching child at each level is followed; root itself is never
	 * returned, and null means no child matches or the query failed.
	 */
	private HCObject getHCObject(HCObject root, int offset) {
		try {
			HCQuery q = root.getChildren();
			try {
			while(!q.EOF()) {
				HCObject hco = q.getObject();
				if(offset >= hco.getFromSel() && offset <= hco.getToSel()) {
					HCObject temp = getHCObject(hco, offset);
					if(temp == null) {
						return hco;
					} 
					return temp;
				}
				q.MoveNext();
			}
			} finally {
				q.Close();
			}
		} catch (HCException e) {
			return null;
		}
		
		return null;
	}

	/**
	 * Searches every root of the current context's database in order and returns the first hit; a
	 * missing context or any exception gives null.
	 */
	private HCObject getHCObject(int offset) {
		HCObject result = null;
		
		try {
			HCQuery hcqroots = ctx.getDB().getRoots();
			try {
			while(!hcqroots.EOF()) {
				HCObject root = hcqroots.getObject();
				result = getHCObject(root, offset);
				if(result != null) {
					break;
				}
				hcqroots.MoveNext();
			}
			} finally {
				hcqroots.Close();
			}
		} catch (Exception e) {
			return null;
		}
		
		return result;
	}

	/**
	 * Saves current state
	 * @param memento IMemento instance
	 */
	public void saveState(IMemento memento) {
		// Booleans are stored as 1 or 0 because restoreState reads them with getInteger and treats
		// any nonzero value as true.
		memento.putInteger("Callie_Link_With_Editor", linkWithEditor?1:0);
		
		memento.putInteger("Show_GOTO", showGOTO?1:0);
		memento.putInteger("Show_PERFORM", showPERFORM?1:0);
		memento.putInteger("Show_FOLLOWS", showFOLLOWS?1:0);
		memento.putInteger("Merge_Duplicate_Links", mergeLinks?1:0);

		memento.putString("Callie_Layout_Mode", layoutMode);
	}

	/**
	 * Saves current state
	 */
	private void saveState() {
		// Same settings as the memento variant but in the preference store, where restoreState()
		// reads them when the view opens without a memento.
		PreferenceConstants.getPreferenceStore().setValue("Callie_Link_With_Editor", linkWithEditor);

		PreferenceConstants.getPreferenceStore().setValue("Show_GOTO",             showGOTO);
		PreferenceConstants.getPreferenceStore().setValue("Show_PERFORM",          showPERFORM);
		PreferenceConstants.getPreferenceStore().setValue("Show_FOLLOWS",          showFOLLOWS);
		PreferenceConstants.getPreferenceStore().setValue("Merge_Duplicate_Links", mergeLinks);
		
		PreferenceConstants.getPreferenceStore().setValue("Callie_Layout_Mode", layoutMode);
	}

	/**
	 * Restores current state
	 */
	private void restoreState() {
		// An empty or missing layout mode falls back to graphical.
		linkWithEditor = PreferenceConstants.getPreferenceStore().getBoolean("Callie_Link_With_Editor");
		layoutMode     = PreferenceConstants.getPreferenceStore().getString("Callie_Layout_Mode");
		if (layoutMode == null || layoutMode.equals("")) {
			layoutMode = GRAPHICAL;
		}

		// filterSelection is rebuilt from the restored flags so the filters dialog opens with
		// matching checks.
		filterSelection.clear();
		
		showGOTO    = PreferenceConstants.getPreferenceStore().getBoolean("Show_GOTO");
		showPERFORM = PreferenceConstants.getPreferenceStore().getBoolean("Show_PERFORM");
		showFOLLOWS = PreferenceConstants.getPreferenceStore().getBoolean("Show_FOLLOWS");
		mergeLinks  = PreferenceConstants.getPreferenceStore().getBoolean("Merge_Duplicate_Links");
		
		if(showGOTO    )   filterSelection.add(filterElements[0]);
		if(showPERFORM )   filterSelection.add(filterElements[1]);
		if(showFOLLOWS )   filterSelection.add(filterElements[2]);	
		if(mergeLinks  )   filterSelection.add(filterElements[3]);
	}

	/**
	 * Restores current state
	 */
	private void restoreState(IMemento memento) {
		// Keys absent from the memento leave the initial field values: filters shown, merging off,
		// link off.
		Integer val = memento.getInteger("Callie_Link_With_Editor");
		if (val != null) {
			linkWithEditor = (val.intValue() != 0)?true:false;
		}
		
		layoutMode     = memento.getString("Callie_Layout_Mode");
		if (layoutMode == null || layoutMode.equals("")) {
			layoutMode = GRAPHICAL;
		}
		
		filterSelection.clear();
		
		val = memento.getInteger("Show_GOTO");
		if (val != null) {
			showGOTO = (val.intValue() != 0)?true:false;
		}
		
		val = memento.getInteger("Show_PERFORM");
		if (val != null) {
			showPERFORM = (val.intValue() != 0)?true:false;
		}
		
		val = memento.getInteger("Show_FOLLOWS");
		if (val != null) {
			showFOLLOWS = (val.intValue() != 0)?true:false;
		}

		val = memento.getInteger("Merge_Duplicate_Links");
		if (val != null) {
			mergeLinks = (val.intValue() != 0)?true:false;
		}
		
		if(showGOTO    )   filterSelection.add(filterElements[0]);
		if(showPERFORM )   filterSelection.add(filterElements[1]);
		if(showFOLLOWS )   filterSelection.add(filterElements[2]);
		if(mergeLinks  )   filterSelection.add(filterElements[3]);
		
	}
	
	/**
	 * Finds the HC object for key within the COBOL program of input: RMW nature, then workspace,
	 * then repository, then the COBOL repository object named after the resource, whose HC
	 * database is opened just for this lookup and closed again. A missing link in the chain gives
	 * null; failures up to the object lookup are logged, later ones only yield null.
	 */
	private HCObject getHCObject(Object input, String key) {
		HCObject hco = null;
		if (input != null) {
			RMWNature rwnature = RMWModel.getRMWModel().getRMWNature(input);
			if (rwnature != null) {
				RMWWorkspace ws = null;
				try {
					ws = rwnature.getRMWWorkspace();
				} catch (RMWWorkspaceException e) {
					RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("CallieView_getHCObject_RMWNatureException_logmsg"), e);
				}
				if (ws != null) {
					Repository rep = null;
					try {
						rep = ws.getRepository();
					} catch (RMWWorkspaceException e) {
						RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("CallieView_getHCObject_RMWWorkspaceException_logmsg"), e);
					}
					if (rep != null) {
						IRntObject object = null;
						try {
							object = rep.FindObject("COBOL", RMWModel.getRMWModel().getResourceName(input));
						} catch (RepositoryException e) {
							RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("CallieView_getHCObject_RepositoryException_logmsg"), e);
						}
						if (object != null) {
							try {	
								// This call serves as a check that the repository object can be
								// read; a RepositoryException gives null.
								object.getObjectID();
							} catch (RepositoryException e) {
								return null;
							}
							try {
								HCDatabase db = HCEngine.HCOpenDatabase(ws, object);
								try {
									hco = db.getHCObject(key);
								} finally {
									db.Close();
								}
							} catch (HCException e){
								return null;
							}
						}												
					}
				}
			}
		}
		return hco;
	}
	
	/**
	 * Takes the focus of the active view
	 */
	public void setFocus() {
		// Focus goes to whichever control the layout mode shows.
		if (layoutMode.equals(GRAPHICAL)) {
			diagram.setFocus();
		} else if (layoutMode.equals(HIERARCHICAL)) {
			viewer.getControl().setFocus();
		}
	}
	
	/**
	 * Public, so that the layout actions can change the title image
	 */
	public void setTitleImage(Image titleImage) {
		super.setTitleImage(titleImage);
	}
	
	/**
	 * Content provider that holds the values for the tree's viewer
	 */
	class ViewContentProvider implements ITreeContentProvider {
		/**
		 * Children are recomputed from the HC database on every request: the element's children
		 * are rebuilt in the checked direction while its level is below the configured depth, so
		 * with a callee depth of 2 an element at level 2 shows none.
		 */
		public Object[] getChildren(Object parent) {
			if (parent instanceof HyperviewElement) {
				HyperviewElement elem = null;
	
				if (calleeHierarchyAction.isChecked()) {
					if(((HyperviewElement)parent).getElementLevel() < calleeCallerDepths[0]) {
						elem = getCalleeHierarchy((HyperviewElement)parent);
					}
				} else if(callerHierarchyAction.isChecked()) {
					if(((HyperviewElement)parent).getElementLevel() < calleeCallerDepths[1]) {
						elem = getCallerHierarchy((HyperviewElement)parent);
					}
				}
				if (elem != null && elem.getChildren() != null) {
					return elem.getChildren();
				}
			}
			return NO_CHILDREN;
		}
		
		public Object getParent(Object child) {
			return (child instanceof HyperviewElement)?((HyperviewElement)child).getParent():null;
		}
		
		/**
		 * Answers by building the children as well, so each expansion check queries the database;
		 * any exception means no children.
		 */
		public boolean hasChildren(Object parent) {
			try {
				if (parent instanceof HyperviewElement) {
					HyperviewElement elem = null;
			
					if (calleeHierarchyAction.isChecked()) {
						if(((HyperviewElement)parent).getElementLevel() < calleeCallerDepths[0]) {
							elem = getCalleeHierarchy((HyperviewElement)parent);
						}
					} else {
						if(((HyperviewElement)parent).getElementLevel() < calleeCallerDepths[1]) {
							elem = getCallerHierarchy((HyperviewElement)parent);
						}
					}
					if (elem != null && (elem.getChildren() != null)) {
						return true;
					} else {
						return false;
					}
				}
			} catch (Exception e) {
			}
			return false;
		}
		
		/**
		 * Right after setInput the root itself is returned so it appears as the single top node;
		 * later calls return the root's children.
		 */
		public Object[] getElements(Object inputElement) {
			if (inputElement instanceof HyperviewElement) {
				HyperviewElement elem = (HyperviewElement)inputElement;
				if (inputChanged) {
					inputChanged = false;
					Vector v = new Vector();
					v.add(elem);
					return v.toArray();
				} else {
					return elem.getChildren();
				}
			} else {
				return null;
			}
		}
		
		public void dispose() {
		}
		
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			inputChanged = true;
		}

		/**
		 * Viewer input change flag
		 */
		private boolean inputChanged = false;
	}
	
	/**
	 * Provides labels for the current tree viewer
	 */
	static class ViewLabelProvider extends LabelProvider {
		final CallieView callieView;
		
		ViewLabelProvider(CallieView v) {
			callieView = v;
		}
		
		/**
		 * Retrieves the string to use as the caption for each node in the tree viewer
		 * @param obj Object the node reference
		 * @return String the caption to be used for the given node 
		 */
		public String getText(Object obj) {
			// The HC object's caption is the label; a missing object gives an empty label and a
			// read failure "???".
			if (obj instanceof HyperviewElement) {
				try {
					HCObject hcobj = ((HyperviewElement)obj).getHCObject();
					return (hcobj!=null)?hcobj.getCaption():"";
				} catch (HCException e) {
					return "???";
				}
			}else {
				return obj.toString();
			}
		}

		/**
		 * Retrieves the image to use for each node depending on its relation type
		 * @param obj Object the node reference
		 * @return Image the image that represents the given node
		 */
		public Image getImage(Object obj) {
			// The icon follows the relation type: PERFORM and any other type use the object's own
			// entity icon, GOTO and FOLLOWS fixed paragraph icons. An element without an HC
			// object, or whose icon cannot be read, gets no image, and anything that is not a
			// HyperviewElement the workbench's generic element image.
			Image image = null;
			String imageKey = ISharedImages.IMG_OBJ_ELEMENT;
			
			if (obj instanceof HyperviewElement) {
				try {
					HCObject hcobj = ((HyperviewElement)obj).getHCObject();
					if (hcobj != null) {
						int et = ((HyperviewElement)obj).getRelationType();
						switch (et) {
							case HCCallie.ctPerform:
								image = RMWEclipsePlugin.getDefault().getImage("HiperView/" + hcobj.getEntityIcon());
								break;

							case HCCallie.ctGoto: 
								// GOTO
								image = RMWEclipsePlugin.getDefault().getImage("HiperView/" + "ParGreen.ico");
								break;
							
							case HCCallie.ctFollows: 
								// FOLLOWS
								image = RMWEclipsePlugin.getDefault().getImage("HiperView/" + "ParRed.ico");
								break;

							default:
								image = RMWEclipsePlugin.getDefault().getImage("HiperView/" + hcobj.getEntityIcon());
								break;
						}
						return image;
					}
					return null;
				} catch (HCException e){
					return null;
				}
			}
			return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
		}
	}
}
