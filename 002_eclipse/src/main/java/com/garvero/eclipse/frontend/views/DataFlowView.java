/*
 * Shows in an Eclipse tree how data moves from a chosen program element through program
 * relationships, one level each time a node is opened. add() passes the element to the inner
 * ImpactCalculator, which opens its HCDatabase and makes root nodes through Analyze and
 * AnalyzeConstruct, each tagged with a newline-joined identity string. Opening a node reaches its
 * "Expanding..." placeholder in ViewContentProvider.getChildren, which calls ExpandParentNode;
 * FindImpact then queries relationship and port tables and the DFBRE wrapper, and AddChildren
 * builds the children. Preference changes and the direction buttons rebuild the roots through
 * RefreshExplorer, and all parsing shares the buffer field that Split consumes.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.cedarbridge.activex.dataflow.LegacyDataFlowOperations;
import com.garvero.cedarbridge.dataflow.DataFlowOperations;
import com.garvero.cedarbridge.hypercode.HCAttr;
import com.garvero.cedarbridge.hypercode.HCDatabase;
import com.garvero.cedarbridge.hypercode.HCEngine;
import com.garvero.cedarbridge.hypercode.HCEntity;
import com.garvero.cedarbridge.hypercode.HCModel;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.hypercode.HCQuery;
import com.garvero.cedarbridge.hypercode.HCRelEnd;
import com.garvero.cedarbridge.hypercode.HCRelEndSide;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDRelation;
import com.garvero.cedarbridge.rmwworkspace.RMWWorkspace;
import com.garvero.cedarbridge.rmwworkspace.RMWWorkspaceException;
import com.garvero.cedarbridge.util.RCollection;
import com.garvero.cedarbridge.util.RDatabase;
import com.garvero.cedarbridge.util.RRecordset;
import com.garvero.eclipse.JniWrappers;
import com.garvero.eclipse.PreferenceConstants;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWMessages;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.IRMWElement;
import com.garvero.eclipse.model.IRMWElementChangedListener;
import com.garvero.eclipse.model.RMWElementChangedEvent;
import com.garvero.eclipse.model.RMWModel;
import com.garvero.eclipse.nature.RMWNature;

import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IFontProvider;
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
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DataFlowView extends ViewPart implements IRMWElementChangedListener,
	ISelectionProvider
{

	public static final String ID = "com.garvero.eclipse.frontend.views.DataFlowView"; //$NON-NLS-1$

	/**
	 * BoldFont marks nodes whose item has not been expanded yet. It is built from the viewer's
	 * font in createPartControl and disposed in dispose. NormalFont is the control's own font,
	 * which SetNodesAttr assigns once an item has been expanded; the control owns it, so it is not
	 * disposed here.
	 */
	Font BoldFont = null;
	Font NormalFont = null;

	TreeViewer viewer;

	/**
	 * Single calculator shared with the content provider. It is created in the constructor before
	 * any control exists, so it reads its options from the preferences first, and its
	 * viewer-dependent methods can only run after createPartControl.
	 */
	ImpactCalculator IC;
	/**
	 * Set to 1 together with the forward direction in createActions.
	 */
	int ndirect = 1;

	private Action DeleteAction;
	private Action DeleteAllAction;
	Action LeftAction;
	Action RightAction;
	private Action ReportAction;
	private Action clickAction;
	private Action doubleClickAction;
	/**
	 * Created in createPartControl just before addListeners; removeListeners passes the same
	 * instance so the preference store can drop it.
	 */
	private ImpactPropertyChangeListener propertyListener = null;

	/**
	 * Holds the value last passed to setSelection, which getSelection returns; it is null until
	 * the first call.
	 */
	private ISelection currentSelection;

	/**
	 * IDENTITY mode compares listeners with ==, so registering the same instance twice keeps one
	 * entry.
	 */
	private ListenerList selectionChangedListeners = new ListenerList(ListenerList.IDENTITY);

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ISelectionProvider#addSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener)
	{
		selectionChangedListeners.add(listener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ISelectionProvider#getSelection()
	 */
	public ISelection getSelection()
	{
		return currentSelection;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ISelectionProvider#removeSelectionChangedListener(org.eclipse.jface.viewers.ISelectionChangedListener)
	 */
	public void removeSelectionChangedListener(
			ISelectionChangedListener listener)
	{
		selectionChangedListeners.remove(listener);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ISelectionProvider#setSelection(org.eclipse.jface.viewers.ISelection)
	 */
	/**
	 * Stores the new selection and notifies listeners
	 */
	public void setSelection(ISelection selection)
	{
		currentSelection = selection;
		// The event names this view as its source, because the view itself is registered as the
		// site's selection provider in addListeners.
		fireSelectionChanged(new SelectionChangedEvent(this, currentSelection));
	}

	/**
	 * Notifies all registered selection listeners
	 * 
	 * @param event
	 */
	protected void fireSelectionChanged(final SelectionChangedEvent event)
	{
		// Loops over the array returned by getListeners, so listeners added or removed during
		// notification do not disturb the loop.
		Object[] listeners = selectionChangedListeners.getListeners();
		for (int i = 0; i < listeners.length; i++)
		{
			final ISelectionChangedListener l = (ISelectionChangedListener) listeners[i];
			// Each listener runs inside Platform.run, so an exception from one listener does not
			// stop the others. handleException is empty, so such failures are dropped without any
			// message.
			Platform.run(new ISafeRunnable()
			{
				public void run()
				{
					l.selectionChanged(event);
				}

				public void handleException(Throwable e)
				{
				}
			});
		}

	}

	/**
	 * Refreshes the explorer when the impact preferences change
	 */
	class ImpactPropertyChangeListener implements IPropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent event)
		{
			// Only the display, relationship and filter keys trigger a rebuild; other preference
			// changes are ignored here.
			if ((event.getProperty().equals("HyperCode_Impact_DisplayCoordinates") //$NON-NLS-1$
					|| event.getProperty().equals("HyperCode_Impact_DisplayOffsets") //$NON-NLS-1$
					|| event.getProperty().equals("HyperCode_Impact_DisplayRelType") //$NON-NLS-1$
					|| event.getProperty().equals("HyperCode_Impact_Relationships_Inter") //$NON-NLS-1$
					|| event.getProperty().equals("HyperCode_Impact_Relationships_Intra") //$NON-NLS-1$
					|| event.getProperty().equals("HyperCode_Impact_Filter"))) //$NON-NLS-1$
			{
				// Runs only when the value really changed. The order of the three calls matters:
				// first the display flags, then the relation and port sets derived from the
				// preferences, and last RefreshExplorer, which analyses every root again using
				// both.
				if (!event.getOldValue().equals(event.getNewValue()))
				{
					IC.LoadUserOptions();
					IC.RefreshOptionVariables();
					IC.RefreshExplorer();
				}
			}
		}
	}

	/**
	 * Remove property and resource listeners
	 */
	private void removeListeners()
	{
		// Undoes addListeners in the same three steps, so the workbench, the preference store and
		// the model stop calling into a disposed view.
		this.getSite().setSelectionProvider(null);
		PreferenceConstants.getPreferenceStore().removePropertyChangeListener(this.propertyListener);
		RMWModel.removeRMWElementChangedListener(this);
	}

	/**
	 * Add property and resource listeners
	 */
	private void addListeners()
	{
		// Called from createPartControl only after the viewer and the actions exist, so no
		// callback can reach a half-built view.
		this.getSite().setSelectionProvider(this);
		PreferenceConstants.getPreferenceStore().addPropertyChangeListener(this.propertyListener);
		RMWModel.addRMWElementChangedListener(this);
	}

	/**
	 * This method is required by IRMWElementChangedListener interface and is
	 * invoked by <code>RMWModel</code> each time any of the elements in RMW Explorer is changed
	 * 
	 * @param event
	 *                contains the hierarchical delta for the element modified one
	 *                changed
	 */
	public void elementChanged(RMWElementChangedEvent event)
	{
		// Does nothing before the viewer has input. Otherwise each delta resource is checked. The
		// first one that is the project of the analysed nature clears every root, refreshes the
		// viewer and ends the loop; any other resource leaves the tree as it is.
		IRMWElement[] delta = event.getDelta().getDelta();
		if (viewer.getInput() == null)
			return;
		for (int i = 0; i < delta.length; i++)
		{
			Object res = delta[i].getResource();
			IProjectInfoProvider provider = RMWModel.getRMWModel()
					.getProjectProvider(res);
			// IC.my_nature stays null until the first add, so before any analysis has run no delta
			// can clear the tree.
			if (provider.isProject(res) && IC != null
					&& IC.my_nature != null && res.equals(IC.my_nature.getProject()))
			{
				// clear the viewer if the analyzed project changed
				((ViewContentProvider) viewer.getContentProvider()).clearall();
				viewer.refresh();
				break;
			}
		}
	}

	private void createToolbar()
	{
		// Buttons appear in the order they are added. Delete All is not on the toolbar; it is
		// reached through the drop-down menu of the Delete button, built in createActions.
		IToolBarManager mgr = this.getViewSite().getActionBars()
				.getToolBarManager();
		mgr.add(DeleteAction);
		mgr.add(LeftAction);
		mgr.add(RightAction);
		mgr.add(ReportAction);
	}

	/**
	 * Create all view actions
	 */
	private void createActions()
	{
		clickAction = new DataFlowView$2(this); // selection change

		doubleClickAction = new DataFlowView$3(this); // double selection

		DeleteAction = new DataFlowView$4(this,
				RMWEclipsePlugin.getResourceString("DataFlowView_action_delete"), IAction.AS_DROP_DOWN_MENU); //$NON-NLS-1$

		// Removes every root node, together with its subtree, and repaints. The calculator's
		// workspace and options are kept.
		DeleteAllAction = new Action(
				RMWEclipsePlugin.getResourceString("DataFlowView_action_delete_all")) { //$NON-NLS-1$
			public void run()
			{
				((ViewContentProvider) viewer.getContentProvider()).clearall();
				viewer.refresh();
			}
		};

		// Left and Right are radio-style actions. Right starts checked, which matches the forward
		// direction set below.
		LeftAction = new DataFlowView$6(this,
				RMWEclipsePlugin.getResourceString("DataFlowView_action_expand_left"), IAction.AS_RADIO_BUTTON); //$NON-NLS-1$

		RightAction = new DataFlowView$7(this,
				RMWEclipsePlugin.getResourceString("DataFlowView_action_expand_right"), IAction.AS_RADIO_BUTTON); //$NON-NLS-1$

		ReportAction = new Action(
				RMWEclipsePlugin.getResourceString("DataFlowView_action_report")) { //$NON-NLS-1$
			public void run()
			{
				IC.MakeReport();
			}
		};
		DeleteAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("Delete.gif")); //$NON-NLS-1$
		LeftAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("Back.gif")); //$NON-NLS-1$
		RightAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("Forward.gif")); //$NON-NLS-1$
		ReportAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("Report.ico")); //$NON-NLS-1$

		LeftAction.setChecked(false);
		RightAction.setChecked(true);

		// bFromClick is false, so SetDirection skips its confirmation dialog and the rebuild and
		// only records the forward direction. This is why it is safe to call before any roots
		// exist.
		IC.SetDirection(true, false);
		ndirect = 1;

		DeleteAction.setToolTipText(RMWEclipsePlugin
				.getResourceString("DataFlowView_action_tooltip_delete")); //$NON-NLS-1$
		LeftAction
				.setToolTipText(RMWEclipsePlugin.getResourceString("DataFlowView_action_tooltip_expand_left")); //$NON-NLS-1$
		RightAction
				.setToolTipText(RMWEclipsePlugin.getResourceString("DataFlowView_action_tooltip_expand_right")); //$NON-NLS-1$
		ReportAction.setToolTipText(RMWEclipsePlugin
				.getResourceString("DataFlowView_action_tooltip_report")); //$NON-NLS-1$

		DeleteAllAction.setText(RMWEclipsePlugin
				.getResourceString("DataFlowView_action_text_delete_all")); //$NON-NLS-1$
		DeleteAllAction.setToolTipText(RMWEclipsePlugin
				.getResourceString("DataFlowView_action_tooltip_delete_all")); //$NON-NLS-1$

		// The context menu is created on the tree control and holds Delete All. MenuCreator hands
		// that same menu to the Delete drop-down for both getMenu overloads. Its dispose does
		// nothing, so the menu lives as long as the control.
		MenuManager manager = new MenuManager();
		Menu menu = manager.createContextMenu(viewer.getControl());
		manager.add(DeleteAllAction);

		class MenuCreator implements IMenuCreator
		{
			Menu m_menu = null;

			public MenuCreator(Menu menu)
			{
				super();
				m_menu = menu;
			}

			public void dispose()
			{
			}

			public Menu getMenu(Control parent)
			{
				return m_menu;
			}

			public Menu getMenu(Menu parent)
			{
				return m_menu;
			}
		}
		IMenuCreator mc = new MenuCreator(menu);
		DeleteAction.setMenuCreator(mc);
	}

	// Collection class
	class MCollection
	{
		/**
		 * Counter for generated keys. MCollection keeps values in insertion order with 1-based
		 * positions, next to a key map. An empty key becomes "autokey"+n, so add("", a) then
		 * add("", b) stores them under autokey0 and autokey1, and Item(2) returns b. Adding an
		 * existing key overwrites the map value but lists the key a second time, so both positions
		 * then return the newest value.
		 */
		int n;
		HashMap map = null;
		ArrayList list = null;

		public MCollection()
		{
			super();
			n = 0;
			list = new ArrayList();
			map = new HashMap();
		}

		public void add(String key, Object o)
		{
			if (key.equals("")) //$NON-NLS-1$
			{
				key = "autokey" + Integer.toString(n); //$NON-NLS-1$
				n++;
			}
			map.put(key, o);
			list.add(key);
		}

		/**
		 * index is 1-based, so index 1 inserts at the front. FindImpact relies on this to put the
		 * next round of the current program ahead of the other program groups.
		 */
		public void add(String key, Object o, int index)
		{
			if (key.equals("")) //$NON-NLS-1$
			{
				key = "autokey" + Integer.toString(n); //$NON-NLS-1$
				n++;
			}
			map.put(key, o);
			list.add(index - 1, key);
		}

		/**
		 * Removes the first list occurrence of the key together with its map entry.
		 */
		public void Remove(String key)
		{
			list.remove(key);
			map.remove(key);
		}

		/**
		 * Position i is 1-based, so Remove(1) drops the first key. An index outside 1..Count makes
		 * ArrayList throw.
		 */
		public void Remove(int i)
		{
			String key = (String) list.get(i - 1);
			list.remove(i - 1);
			map.remove(key);
		}

		/**
		 * Returns null for an unknown key; InCollection and the lookups in AddSidID depend on
		 * this.
		 */
		public Object Item(String key)
		{
			return map.get(key);
		}

		/**
		 * Positions are 1-based like Remove(int); a position outside 1..Count throws from
		 * ArrayList.
		 */
		public Object Item(int i)
		{
			return map.get(list.get(i - 1));
		}

		public int Count()
		{
			return list.size();
		}

	}

	/**
	 * Mutable int used as an out-parameter, because Java passes ints by value. AnalyzeConstruct,
	 * GetOS, MoveOffsetEx, MoveOSes and FindImpact write their results into these holders.
	 */
	class IntHolder
	{
		int val;

		public int get()
		{
			return val;
		}

		public void set(int i)
		{
			val = i;
		}
	}

	/**
	 * Tree content comes from TreeNode objects below a hidden invisibleRoot, which is created on
	 * the first getElements call for the view-site input. Calculator code reads and changes
	 * invisibleRoot.children directly, so this root is state shared with the calculator.
	 */
	class ViewContentProvider implements ITreeContentProvider
	{
		private TreeNode invisibleRoot;
		/**
		 * Same instance as the view's IC; getChildren calls it to fill a node the first time that
		 * node is opened.
		 */
		private ImpactCalculator IC = null;

		public ViewContentProvider(ImpactCalculator _IC)
		{
			super();
			IC = _IC;
		}

		public void inputChanged(Viewer v, Object oldInput, Object newInput)
		{
		}

		public void dispose()
		{
		}

		/**
		 * The view site is the viewer's input, set in createPartControl. A call with it returns
		 * the root's children and creates the root if needed; any other parent is handled like
		 * getChildren.
		 */
		public Object[] getElements(Object parent)
		{
			if (parent.equals(DataFlowView.this.getViewSite()))
			{
				if (invisibleRoot == null)
					initialize();
				return getChildren(invisibleRoot);
			}
			return getChildren(parent);
		}

		public Object getParent(Object child)
		{
			return ((TreeNode) child).getParent();
		}

		/**
		 * Children are computed lazily. A node that may have children gets a single "Expanding..."
		 * child from InitNode. The first time the children are asked for, the placeholder is
		 * removed and ExpandParentNode fills in the real ones. The result is never null, because
		 * an empty array replaces TreeNode's null.
		 */
		public Object[] getChildren(Object parent)
		{
			Object[] children = ((TreeNode) parent).getChildren();
			if (children != null && children.length == 1)
			{
				TreeNode N = (TreeNode) children[0];
				if (N.Text.equals("Expanding...")) //$NON-NLS-1$
				{
					// remove "Expanding..." caption
					((TreeNode) parent).removeChild(N);
					IC.ExpandParentNode((TreeNode) parent);
					Object[] newchildren = ((TreeNode) parent).getChildren();
					return newchildren != null ? newchildren : new Object[0];
				}
			}
			return children != null ? children : new Object[0];
		}

		/**
		 * Counts the placeholder too, so the tree shows an expand arrow before the real children
		 * are known.
		 */
		public boolean hasChildren(Object parent)
		{
			return ((TreeNode) parent).hasChildren();
		}

		private void initialize()
		{
			invisibleRoot = new TreeNode();
		}

		public TreeNode Add(TreeNode Parent, String Text)
		{
			TreeNode n = new TreeNode();
			n.Text = Text;
			Parent.addChild(n);
			return n;
		}

		/**
		 * Removes each root through the copied array from getChildren, so removing while looping
		 * is safe. Removing the last root sets the root's list back to null.
		 */
		public void clearall()
		{
			TreeNode[] chnodes = invisibleRoot.getChildren();
			if (chnodes != null)
			{
				for (int i = 0; i < chnodes.length; i++)
				{
					invisibleRoot.removeChild(chnodes[i]);
				}
				return;
			}
		}

		/**
		 * Depth-first search that returns the first node in child order whose Key equals key, or
		 * null. Key starts as "" on every node and only InitNode sets it, so a search for ""
		 * returns StartNode itself.
		 */
		public TreeNode GetNodeByKey(TreeNode StartNode, String key)
		{
			if (StartNode.Key.equals(key))
				return StartNode;

			TreeNode[] chnodes = StartNode.getChildren();
			if (chnodes != null)
			{
				for (int i = 0; i < chnodes.length; i++)
				{
					TreeNode N = null;
					N = GetNodeByKey(chnodes[i], key);
					if (N != null)
					{
						return N;
					}
				}
				return null;
			}
			return null;
		}
	}

	/**
	 * Styles come straight from each TreeNode. mFont and mColor are set by InitNode and
	 * SetNodesAttr, so changing them and refreshing changes the display.
	 */
	static class ViewLabelProvider extends LabelProvider implements
			IFontProvider, IColorProvider
	{
		final private DataFlowView owner;

		ViewLabelProvider(DataFlowView view)
		{
			owner = view;
		}

		public Font getFont(Object element)
		{
			TreeNode N = (TreeNode) element;
			return N.mFont;
		}

		public Color getBackground(Object element)
		{
			return null;
		}

		public Color getForeground(Object element)
		{
			TreeNode N = (TreeNode) element;
			return N.mColor;
		}

		public String getText(Object obj)
		{
			return obj.toString();
		}

		/**
		 * The image file name follows RelType, e.g. "DataFlow/used.ico". Roots use "blank", and
		 * AddChildren rewrites a trailing '*' as "[star]", so "comp*" looks up
		 * "DataFlow/comp[star].ico".
		 */
		public Image getImage(Object obj)
		{
			String name = "unknown"; //$NON-NLS-1$
			if (obj instanceof TreeNode)
				name = ((TreeNode) obj).RelType;

			return RMWEclipsePlugin.getDefault().getImage(
					"DataFlow/" + name + ".ico"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Public entry point. It throws DataFlowViewException when the nature yields no workspace or
	 * the repository object cannot be opened.
	 */
	public void add(HCObject hcobj, String sRntObjectID, RMWNature rwnature)
			throws DataFlowViewException
	{
		IC.add(hcobj, sRntObjectID, rwnature);
	}

	/**
	 * Tree node with a parent link and a lazily created child list. Tag holds the item's identity:
	 * 'v' or 'c', then program, HCID, declaration HCID, offset, size, step, count, port flag, call
	 * stack and context, separated by newlines. Key holds the same string, but only on the first
	 * node made for that identity; later duplicates find that node through GetNodeByKey.
	 */
	class TreeNode implements IAdaptable
	{

		TreeNode parent = null;
		ArrayList children = null;

		public Color mColor = null;
		public Font mFont = null;
		public String Key = ""; //$NON-NLS-1$
		public String Tag = ""; //$NON-NLS-1$
		public String Text = ""; //$NON-NLS-1$
		public String RelType = "unknown"; //$NON-NLS-1$

		public void setParent(TreeNode parent)
		{
			this.parent = parent;
		}

		public TreeNode getParent()
		{
			return parent;
		}

		public String toString()
		{
			return Text != null ? Text : "<noname>"; //$NON-NLS-1$
		}

		public TreeNode()
		{
			super();
		}

		public Object getAdapter(Class key)
		{
			return null;
		}

		/**
		 * Creates the list on first use and sets the child's parent, so getParent and
		 * ParentSynonym can walk upward.
		 */
		private void addChild(TreeNode child)
		{
			if (child != null)
			{
				if (children == null)
				{
					children = new ArrayList();
				}
				children.add(child);
				child.setParent(this);
			}
		}

		/**
		 * Expects child to be in the list. Setting children back to null when it empties keeps
		 * hasChildren false and getChildren null for leaf nodes.
		 */
		final void removeChild(TreeNode child)
		{
			if (child != null)
			{
				children.remove(child);
				if (children.size() == 0)
					children = null;
				child.setParent(null);
			}
		}

		/**
		 * Returns a fresh array, so callers may remove children while looping over it. For a leaf
		 * it returns null, not an empty array.
		 */
		public TreeNode[] getChildren()
		{
			return (TreeNode[]) (children != null ? children
					.toArray(new TreeNode[children.size()]) : null);
		}

		public boolean hasChildren()
		{
			return children != null && children.size() > 0;
		}
	}

	/**
	 * Constructor
	 */
	public DataFlowView()
	{
		super();
		// The calculator reads its preference options here, before createPartControl builds the
		// viewer.
		IC = new ImpactCalculator();
	}

	/**
	 * This is a callback that will allow us to create the view and initialize
	 * it.
	 */
	public void createPartControl(Composite parent)
	{

		// The order here matters. The content provider needs IC. setInput must receive the view
		// site that getElements tests for. The fonts must exist before any node is styled. The
		// listeners come last, so preference or model events never arrive before the viewer and
		// the actions exist.
		viewer = new TreeViewer(parent,
				SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new ViewContentProvider(IC));
		viewer.setLabelProvider(new ViewLabelProvider(this));
		viewer.setSorter(new NameSorter(this));
		viewer.setInput(getViewSite());

		// Copies the control's font data and sets the bold style. The new Font is owned by this
		// view and released in dispose.
		FontData[] fd = viewer.getControl().getFont().getFontData();
		for (int k = 0; k < fd.length; k++)
			fd[k].setStyle(SWT.BOLD);
		BoldFont = new Font(null, fd);
		NormalFont = viewer.getControl().getFont();

		createActions();
		createToolbar();

		hookClickAction();
		hookDoubleClickAction();

		propertyListener = new ImpactPropertyChangeListener();
		addListeners();
	}

	/**
	 * Hook double clicking
	 */
	private void hookDoubleClickAction()
	{
		// A double-click runs doubleClickAction without checking which part is active.
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event)
			{
				doubleClickAction.run();
			}
		});
	}

	/**
	 * Hook clicking
	 */
	private void hookClickAction()
	{
		// Listens to post-selection and runs clickAction only when this view is the active part on
		// the active page. A selection change made while another part is active therefore does not
		// run it.
		viewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event)
			{
				IWorkbenchPage page = DataFlowView.this.getSite().getPage();
				if (page == null)
					return;
				if (page.equals(RMWEclipsePlugin.getActivePage())
						&& DataFlowView.this.equals(page
								.getActivePart()))
					clickAction.run();
			}
		});
	}

	/**
	 * Removes the listeners and frees the bold font when the view closes.
	 */
	public void dispose()
	{
		// Removes the listeners first, so no callback reaches the view during teardown. Only
		// BoldFont is disposed, because NormalFont belongs to the control.
		removeListeners();
		BoldFont.dispose();
		super.dispose();
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus()
	{
		viewer.getControl().setFocus();
	}

	/**
	 * Adds no rules of its own, so ViewerSorter's default ordering by label text applies at every
	 * level.
	 */
	static class NameSorter extends ViewerSorter
	{
		final private DataFlowView owner;

		NameSorter(DataFlowView view)
		{
			owner = view;
		}
	}

	// analog of VB 'like' operator
	public boolean StrLike(String s, String p)
	{
		// Case-insensitive wildcard match: '*' matches any run, '?' one character, '#' one digit;
		// "[x-y]" is a range, "[!x-y]" a negated range, and forms like "[*]" are escapes. Both
		// strings are upper-cased, cut to one byte per char and ended with a 0 byte, which MatchEx
		// treats as the end of text. Examples: ("used@", "USED*") and ("A7", "a#") are true;
		// ("AB", "A?C") is false.
		s = s.toUpperCase();
		p = p.toUpperCase();
		byte[] ss = new byte[s.length() + 1];
		byte[] pp = new byte[p.length() + 1];

		for (int i = 0; i < s.length(); i++)
			ss[i] = (byte) s.charAt(i);
		for (int j = 0; j < p.length(); j++)
			pp[j] = (byte) p.charAt(j);

		ss[s.length()] = 0;
		pp[p.length()] = 0;
		return MatchEx(ss, 0, pp, 0);
	}

	/**
	 * Walks string and pattern together until the pattern reaches '*'. Each step consumes a
	 * matching character, a '?', a digit for '#', or a bracket form, in which case j moves to the
	 * closing ']' before the shared j++ and i++. Anything else fails at once. Running out of
	 * string succeeds only if the pattern ends at the same point.
	 */
	private boolean MatchEx(byte[] string, int i, byte[] pattern, int j)
	{
		while (('*' ^ pattern[j]) != 0)
		{
			if (string[i] == 0)
			{
				if (pattern[j] == 0)
					return true;
				else
					return false;
			}
			// Escape: "[c]", where c is one of * ? # [ ], matches that character literally, so
			// "[*]" matches '*'. j moves to ']' here and past it below.
			if ('[' == pattern[j] && pattern.length - 1 - j >= 3
					&& ']' == pattern[j + 2]
					&& ('*' == pattern[j + 1] || '?' == pattern[j + 1]
							|| '#' == pattern[j + 1] || '[' == pattern[j + 1] || ']' == pattern[j + 1])
					&& string[i] == pattern[j + 1])
			{
				j++;
				j++;
			}
			else if (((string[i] ^ pattern[j]) != 0 || '*' == pattern[j] || '?' == pattern[j]
					|| '#' == pattern[j] || '[' == pattern[j] || ']' == pattern[j])
					&& ('?' ^ pattern[j]) != 0
					&& ('#' != pattern[j] || !_istdigit(string[i])))
			{
				// Range "[x-y]": the character must lie between x and y by byte value, so "[A-F]"
				// accepts 'C'. j moves four places, to ']'.
				if ('[' == pattern[j] && pattern.length - 1 - j >= 4
						&& ']' == pattern[j + 4] && '-' == pattern[j + 2]
						&& string[i] >= pattern[j + 1]
						&& string[i] <= pattern[j + 3])
				{
					j++;
					j++;
					j++;
					j++;
				}
				else if ('[' == pattern[j] && pattern.length - 1 - j >= 5
						&& ']' == pattern[j + 5] && '!' == pattern[j + 1]
						&& '-' == pattern[j + 3]
						&& !(string[i] >= pattern[j + 2] && string[i] <= pattern[j + 4]))
				{
					// Negated range "[!x-y]": accepts a character outside x..y, so "[!0-9]"
					// accepts 'K'. j moves five places, to ']'.
					j++;
					j++;
					j++;
					j++;
					j++;
				}
				else if ('[' == pattern[j])
				{
					// Any other '[' is treated as a character set. It needs a later ']' and no '-'
					// anywhere after the '[' in the rest of the pattern. The character is searched
					// with _tcschr, and j jumps by the distance to ']'.
					int p = _tcschr(pattern, (byte) ']', j, 0);
					if (p >= 0)
					{
						if (_tcschr(pattern, (byte) '-', j, 0) < 0)
						{
							int nLen = p - j;
							if (nLen > 0
									&& _tcschr(pattern, string[i], j + 1, nLen) >= 0)
							{
								j += nLen;
							}
							else
								return false;
						}
						else
							return false;
					}
					else
						return false;
				}
				else
					return false;
			}
			j++;
			i++;
		}
		// At '*', further consecutive stars (byte 42) are skipped, so "**" acts like "*".
		for (; (42 == pattern[j + 1]); j++)
			/* __noop */;
		// A trailing star matches whatever text is left. Otherwise the rest of the pattern is
		// tried recursively at each string position, shortest skip first.
		do
		{
			if (pattern[j + 1] == 0)
				return true;
			if (MatchEx(string, i, pattern, j + 1))
				return true;
			i++;
		}
		while (string[i] != 0);

		return false;
	}

	/**
	 * Linear search starting at index from. len is an end index, not a count, and 0 means the end
	 * of the array. Returns the position found or -1.
	 */
	private int _tcschr(byte[] s, byte b, int from, int len)
	{
		for (int i = from; i < (len == 0 ? s.length : len); i++)
		{
			if (s[i] == b)
				return i;
		}
		return -1;
	}

	/**
	 * Accepts only the ASCII digits '0' to '9'.
	 */
	private boolean _istdigit(byte b)
	{
		switch (b)
		{
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			return true;
		default:
			return false;
		}
	}

	/**
	 * Holds the analysis state behind the view: the workspace and nature set by add, option sets
	 * parsed from preferences, type lists from the code model, and one buffer string shared by
	 * every parser through Split. Most methods refill buffer before reading fields, so a caller
	 * must finish pulling its fields before calling anything else that parses.
	 */
	class ImpactCalculator
	{

		/**
		 * Workspace of the last analysed nature. It is null until add runs, and every repository
		 * lookup goes through it.
		 */
		public RMWWorkspace ws;
		/**
		 * Nature passed to the last add; elementChanged compares its project with the changed
		 * resources.
		 */
		public RMWNature my_nature;

		/**
		 * Supplies port captions, external relations, paired ports and project database access;
		 * created in the constructor.
		 */
		private DataFlowOperations DFO = null;
		private boolean DisplayCoordinates = false;
		private boolean DisplayOffsets = false;
		private boolean DisplayRelType = false;
		/**
		 * '|'-joined entity names from InheritedTypes. Membership is tested with indexOf, so any
		 * name contained in this text counts as a member.
		 */
		private String VarTypes = ""; //$NON-NLS-1$
		private String ConstructTypes = ""; //$NON-NLS-1$
		/**
		 * Program that contains the item being analysed, from GetProgramName. Empty means no
		 * PROGRAM ancestor, which AnalyzeConstruct rejects with a warning.
		 */
		private String CurrProgramName = ""; //$NON-NLS-1$
		private boolean AddRootRedefines = false;
		private boolean AddRootSubItems = true;

		/**
		 * Index 0 is backward and 1 is forward. ExpandParentNodeImp sets exactly one of them to
		 * true before each expansion, and FindImpact loops over both indices but acts only on the
		 * true one.
		 */
		private boolean[] ActiveDirections = new boolean[] { false, true };
		/**
		 * Divisor for the bracketed offset:size text in root captions; read from the database
		 * setting in inithypercodeobjects.
		 */
		private int HCWSByteSize;
		/**
		 * SQL IN-list of dependency types, rebuilt by RefreshOptionVariables, e.g. "'used',
		 * 'control+','control-'".
		 */
		private String ActiveDepends;
		private boolean ActiveCommonArea = false;
		private boolean ActiveConstInit = false;
		private String ActiveCond = ""; //$NON-NLS-1$
		/**
		 * This initial list is replaced by RefreshOptionVariables, which the constructor runs.
		 */
		private String DataFlowRels = "'move','cast','comp','comp+','comp*','comp@','comp'"; //$NON-NLS-1$
		private RRecordset rsObjectInfo = null;
		/**
		 * Port types enabled by the inter-program preference; FillRelQueries joins them into the
		 * type filter for ExternalRelationships.
		 */
		private MCollection ActivePortTypes = null;
		/**
		 * Shared parse buffer: Split returns the text before the next separator and keeps the rest
		 * here.
		 */
		private String buffer;
		private boolean bDirectionForward;
		/**
		 * Relation names passed one at a time to DFBRE.ExpandNode for context-sensitive models.
		 * RefreshOptionVariables puts "used" first every time it runs.
		 */
		private MCollection ActiveBRERels = null;

		/**
		 * Finds the BREInfo attribute for a repository object. Among all ERD relations it picks
		 * those whose end 0 entity matches the object's entity and whose end 1 entity is PROGRAM.
		 * It follows the first such relation that returns a related object and reads BREInfo from
		 * it. Returns "" when nothing matches or on any exception.
		 */
		public String BRESource(String Sid)
		{
			try
			{
				int i = 0;
				IRntObject obj = null;
				ERDRelation rel = null;
				Query q = null;
				obj = ws.getRepository().Object(Sid);
				Map mRelations = ws.getRepository().getERDModel()
						.getRelations();
				for (i = 0; i < mRelations.values().toArray().length; i++)
				{
					rel = (ERDRelation) mRelations.values().toArray()[i];
					rel.getRelEnd(0).getEntity().getName();
					rel.getRelEnd(1).getEntity().getName();
					rel.getName();
					if (rel.getRelEnd(0).getEntity().getName()
							.equalsIgnoreCase(obj.getEntity().getName())
							&& rel.getRelEnd(1).getEntity().getName()
									.equalsIgnoreCase("PROGRAM")) //$NON-NLS-1$
					{
						// The relation is followed by end 0's name with an empty filter. The first
						// related object supplies the answer, and the object, relation and query
						// are closed before returning.
						q = obj.PrepareRelated(rel.getRelEnd(0).getName(), ""); //$NON-NLS-1$
						if (!q.EOF())
						{
							String res = q.getObject().getStringAttr("BREInfo"); //$NON-NLS-1$
							if (obj != null)
								obj.Close();
							if (rel != null)
								rel.Close();
							if (q != null)
								q.Close();

							if (rel != null)
								rel.Close();
							return res;
						}
						if (q != null)
							q.Close();
						q = null;
					}
					if (rel != null)
						rel.Close();
					rel = null;
				}
				if (obj != null)
					obj.Close();
				if (rel != null)
					rel.Close();
				obj = null;
				rel = null;
				return ""; //$NON-NLS-1$
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return ""; //$NON-NLS-1$
		}

		/**
		 * A result of 0 from LoadProgram means failure; any other value means the tree for Sid is
		 * loaded.
		 */
		private boolean LoadBRETree(String Sid, String BREFile, String ModelName)
		{
			if (DFBRE.LoadProgram(Sid, BREFile, ws.getRmwWorkspacePath(),
					ModelName) == 0)
				return false;
			return true;
		}

		/**
		 * Rebuilds the relation and port option sets from two preferences, each a '|'-separated
		 * list of name=true or name=false. Example: the intra value
		 * "move=true|controlled=true|cond=false" gives DataFlowRels "'move'", ActiveDepends
		 * "'used', 'control+','control-'" and the BRE relations used, control+ and control-. The
		 * method also reads the control-only, self-dependence, sub-item and redefine flags.
		 */
		public void RefreshOptionVariables()
		{
			IPreferenceStore ips = PreferenceConstants.getPreferenceStore();
			String strRelIntra = ips
					.getString("HyperCode_Impact_Relationships_Intra"); //$NON-NLS-1$
			String strRelInter = ips
					.getString("HyperCode_Impact_Relationships_Inter"); //$NON-NLS-1$

			String strSplitRes = ""; //$NON-NLS-1$
			// Update depends
			ActiveDepends = "'used'"; //$NON-NLS-1$
			// ActiveDepends and ActiveBRERels start with "used", so the Dependencies query and the
			// BRE loop have at least one type even when nothing is ticked.
			ActiveBRERels = new MCollection();
			ActiveBRERels.add("used", "used"); //$NON-NLS-1$ //$NON-NLS-2$
			ActiveConstInit = false;
			ActiveCond = ""; //$NON-NLS-1$
			DataFlowRels = ""; //$NON-NLS-1$
			buffer = strRelIntra;
			// Each pass reads one name=value segment. A segment without '=' makes substring throw,
			// so the preference value must keep that shape.
			while ((strSplitRes = Split("|")) != "") //$NON-NLS-1$ //$NON-NLS-2$
			{
				String relname = ""; //$NON-NLS-1$
				String relcheck = ""; //$NON-NLS-1$
				int p = strSplitRes.indexOf("="); //$NON-NLS-1$
				relname = strSplitRes.substring(0, p);
				relcheck = strSplitRes.substring(p + 1);

				if (relcheck.equalsIgnoreCase("true")) //$NON-NLS-1$
				{
					// controlled adds both control dependency types to the dependency and BRE
					// lists, but not to DataFlowRels.
					if (relname.equals("controlled")) //$NON-NLS-1$
					{
						if (ActiveDepends != "") //$NON-NLS-1$
							ActiveDepends = ActiveDepends + ", "; //$NON-NLS-1$
						ActiveDepends = ActiveDepends + "'control+','control-'"; //$NON-NLS-1$
						ActiveBRERels.add("control+", "control+"); //$NON-NLS-1$ //$NON-NLS-2$
						ActiveBRERels.add("control-", "control-"); //$NON-NLS-1$ //$NON-NLS-2$
					}
					else if (relname.equals("comp@")) //$NON-NLS-1$
					{
						// comp@ feeds both lists: "used@" as a dependency type and BRE relation,
						// and "comp@" as a relationship type.
						if (ActiveDepends != "") //$NON-NLS-1$
							ActiveDepends = ActiveDepends + ", "; //$NON-NLS-1$
						ActiveDepends = ActiveDepends + "'used@'"; //$NON-NLS-1$
						ActiveBRERels.add("used@", "used@"); //$NON-NLS-1$ //$NON-NLS-2$
						if (DataFlowRels != "") //$NON-NLS-1$
							DataFlowRels = DataFlowRels + ", "; //$NON-NLS-1$
						DataFlowRels = DataFlowRels + "'" + relname + "'"; //$NON-NLS-1$ //$NON-NLS-2$
					}
					else if (relname.equals("const.init")) //$NON-NLS-1$
					{
						// const.init only switches on the constant-initialisation steps in
						// FindImpact.
						ActiveConstInit = true;
					}
					else
					{
						// Any name containing "cond" also feeds ActiveCond, which FillRelQueries
						// queries with its own from/to column mapping. Every other ticked name
						// becomes a relationship type.
						if (relname.indexOf("cond") != -1) //$NON-NLS-1$
						{
							if (ActiveCond != "") //$NON-NLS-1$
								ActiveCond = ActiveCond + ", "; //$NON-NLS-1$
							ActiveCond = ActiveCond + "'" + relname + "'"; //$NON-NLS-1$ //$NON-NLS-2$
						}
						if (DataFlowRels != "") //$NON-NLS-1$
							DataFlowRels = DataFlowRels + ", "; //$NON-NLS-1$
						DataFlowRels = DataFlowRels + "'" + relname + "'"; //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
			ActivePortTypes = null;
			ActivePortTypes = new MCollection();
			ActiveCommonArea = false;
			// Inter-program list: GLOBAL sets ActiveCommonArea from its value. Every other ticked
			// name becomes a port type; CALL also enables the related call types below, and FILE
			// adds WINFILE.
			buffer = strRelInter;

			while ((strSplitRes = Split("|")) != "") //$NON-NLS-1$ //$NON-NLS-2$
			{
				String relname = ""; //$NON-NLS-1$
				String relcheck = ""; //$NON-NLS-1$
				int p = strSplitRes.indexOf("="); //$NON-NLS-1$
				relname = strSplitRes.substring(0, p);
				relcheck = strSplitRes.substring(p + 1);

				if (relname.equalsIgnoreCase("GLOBAL")) //$NON-NLS-1$
					ActiveCommonArea = relcheck.equalsIgnoreCase("true"); //$NON-NLS-1$
				else
				{
					if (relcheck.equalsIgnoreCase("true")) //$NON-NLS-1$
					{
						ActivePortTypes.add(relname, relname);
						if (relname.equalsIgnoreCase("CALL")) //$NON-NLS-1$
						{
							ActivePortTypes.add("GLOBAL", "GLOBAL"); //$NON-NLS-1$ //$NON-NLS-2$
							ActivePortTypes.add("USING", "USING"); //$NON-NLS-1$ //$NON-NLS-2$
							ActivePortTypes.add("ENDRUN", "ENDRUN"); //$NON-NLS-1$ //$NON-NLS-2$
							ActivePortTypes.add("RETURN", "RETURN"); //$NON-NLS-1$ //$NON-NLS-2$
							ActivePortTypes.add("TRANS", "TRANS"); //$NON-NLS-1$ //$NON-NLS-2$
							ActivePortTypes.add("CALLRUN", "CALLRUN"); //$NON-NLS-1$ //$NON-NLS-2$
							ActivePortTypes.add("XFER", "XFER"); //$NON-NLS-1$ //$NON-NLS-2$
							ActivePortTypes.add("INIT", "INIT"); //$NON-NLS-1$ //$NON-NLS-2$
						}
						else if (relname.equalsIgnoreCase("FILE")) //$NON-NLS-1$
							ActivePortTypes.add("WINFILE", "WINFILE"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}

			// new Boolean(String) is true only for "true" in any letter case, so a missing
			// preference reads as false.
			ControlOnly = new Boolean(
					ips
							.getString("HyperCode_Impact_Control")).booleanValue(); //$NON-NLS-1$
			SelfDependences = new Boolean(
					ips
							.getString("HyperCode_Impact_SelfDependences")).booleanValue(); //$NON-NLS-1$
			AddRootSubItems = new Boolean(
					ips
							.getString("HyperCode_Impact_Subitems")).booleanValue(); //$NON-NLS-1$
			AddRootRedefines = new Boolean(
					ips
							.getString("HyperCode_Impact_Redefines")).booleanValue(); //$NON-NLS-1$
		}

		/**
		 * Exports the selected nodes. Cancelling the save dialog or declining the overwrite
		 * question returns without writing anything.
		 */
		public void MakeReport()
		{
			ISelection selection = viewer.getSelection();
			Object[] objects = ((IStructuredSelection) selection).toArray();
			FileDialog filedialog = new FileDialog(viewer.getControl().getShell(),
					SWT.SAVE);
			String[] exts = { "Impact Report (*.imp.xml)\0*.imp.xml" }; //$NON-NLS-1$
			filedialog.setFilterExtensions(exts);
			filedialog.setFileName("ImpactReport.imp.xml"); //$NON-NLS-1$
			String FileName = filedialog.open();
			if (FileName == null)
			{
				return;
			}
			File report = new File(FileName);
			String msg = RMWMessages.getFormattedString(RMWEclipsePlugin
					.getResourceString("DataFlowView_overwrite"), FileName); //$NON-NLS-1$
			// Only an existing file triggers the question; openQuestion returns false when the
			// user answers No.
			if (report.exists())
			{
				if (!MessageDialog
						.openQuestion(viewer.getControl().getShell(), RMWEclipsePlugin
								.getResourceString("DataFlowView_Analyze_msg_title"), //$NON-NLS-1$
								msg))
				{
					return;
				}
			}
			if (FileName != null && !FileName.equals("")) //$NON-NLS-1$
			{
				ReportNodes(objects, FileName);
			}
		}

		/**
		 * Builds a Report document holding the direction, two workspace names and today's short
		 * date, then one nested DataItem tree per selected TreeNode. Any exception is printed and
		 * no file is written.
		 */
		private void ReportNodes(Object[] objects, String FileName)
		{
			try
			{
				Document Doc = null;
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder docBuilder = docBuilderFactory
						.newDocumentBuilder();
				Doc = docBuilder.newDocument();
				Element xRoot = null;
				xRoot = Doc.createElement("Report"); //$NON-NLS-1$
				xRoot.setAttribute("Direction", //$NON-NLS-1$
						bDirectionForward ? "Forward" : "Backward"); //$NON-NLS-1$ //$NON-NLS-2$
				// GetRescueName is asked for two different values by number; the attributes store
				// whatever it returns.
				xRoot.setAttribute("WorkspaceName", ws.GetRescueName(new Integer( //$NON-NLS-1$
						6)));
				xRoot.setAttribute("ProjectName", ws.GetRescueName(new Integer(7))); //$NON-NLS-1$
				Date now = new Date();

				DateFormat df1 = DateFormat.getDateInstance(DateFormat.SHORT);
				String s1 = df1.format(now);
				xRoot.setAttribute("Date", s1); //$NON-NLS-1$
				Doc.appendChild(xRoot);
				// for each selected roots
				for (int p = 0; p < objects.length; p++)
				{
					// Skips any selected object that is not a TreeNode.
					if (!(objects[p] instanceof TreeNode)
							|| objects[p] == null)
						continue;
					TreeNode Node = (TreeNode) objects[p];
					String srcFile = ""; //$NON-NLS-1$
					String srcFileName = ""; //$NON-NLS-1$
					// The source-file cache starts empty for each root, so the first SourceText
					// read happens inside Node2XMLChildren.
					Node2XMLChildren(xRoot, Node, srcFileName, srcFile);
				}
				RMWUtil.DocumentToXML(Doc.getDocumentElement(), FileName);
				return;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Turns a relation type into a localized caption, with Dir 1 for forward and 0 for
		 * backward; e.g. "move" gives the movedto caption forward and movedfrom backward. Unknown
		 * types use DFO.GetPortCaptionPrefix in lower case, or "" if it throws.
		 */
		private String RelCaption(String relType, int Dir)
		{
			String rt = ""; //$NON-NLS-1$
			// A dotted type keeps only the text after the first dot, because Split leaves that
			// remainder in buffer; "x.used" is captioned as "used". This overwrites buffer, so
			// callers must have finished reading it.
			if (relType.indexOf(".") != -1) //$NON-NLS-1$
			{
				buffer = relType;
				Split(".");
				relType = buffer;
			}
			if (relType.equalsIgnoreCase("start")) //$NON-NLS-1$
			{
				rt = RMWEclipsePlugin
						.getResourceString("DataFlowView_RelCaption_starts"); //$NON-NLS-1$
			}
			else if (relType.equalsIgnoreCase("used") //$NON-NLS-1$
					|| relType.equalsIgnoreCase("used@")) //$NON-NLS-1$
			{
				if (Dir == 1)
					rt = RMWEclipsePlugin
							.getResourceString("DataFlowView_RelCaption_used"); //$NON-NLS-1$
				else
					rt = RMWEclipsePlugin
							.getResourceString("DataFlowView_RelCaption_assigned"); //$NON-NLS-1$
			}
			else if (relType.equalsIgnoreCase("controlled")) //$NON-NLS-1$
			{
				if (Dir == 1)
					rt = RMWEclipsePlugin
							.getResourceString("DataFlowView_RelCaption_controls"); //$NON-NLS-1$
				else
					rt = RMWEclipsePlugin
							.getResourceString("DataFlowView_RelCaption_evaluation"); //$NON-NLS-1$
			}
			else if (relType.equalsIgnoreCase("move") //$NON-NLS-1$
					|| relType.equalsIgnoreCase("cast")) //$NON-NLS-1$
			{
				if (Dir == 1)
					rt = RMWEclipsePlugin
							.getResourceString("DataFlowView_RelCaption_movedto"); //$NON-NLS-1$
				else
					rt = RMWEclipsePlugin
							.getResourceString("DataFlowView_RelCaption_movedfrom"); //$NON-NLS-1$
			}
			else if (relType.equalsIgnoreCase("comp+") //$NON-NLS-1$
					|| relType.equalsIgnoreCase("comp[star]") //$NON-NLS-1$
					|| relType.equalsIgnoreCase("comp@") //$NON-NLS-1$
					|| relType.equalsIgnoreCase("comp")) //$NON-NLS-1$
			{
				if (Dir == 1)
					rt = RMWEclipsePlugin
							.getResourceString("DataFlowView_RelCaption_argument"); //$NON-NLS-1$
				else
					rt = RMWEclipsePlugin
							.getResourceString("DataFlowView_RelCaption_result"); //$NON-NLS-1$
			}
			else if (relType.equalsIgnoreCase("cond") //$NON-NLS-1$
					|| relType.equalsIgnoreCase("cond[star]")) //$NON-NLS-1$
			{
				rt = RMWEclipsePlugin
						.getResourceString("DataFlowView_RelCaption_compared"); //$NON-NLS-1$
			}
			else if (relType.equalsIgnoreCase("init")) //$NON-NLS-1$
			{
				if (Dir == 1)
					rt = RMWEclipsePlugin
							.getResourceString("DataFlowView_RelCaption_initializedby"); //$NON-NLS-1$
				else
					rt = RMWEclipsePlugin
							.getResourceString("DataFlowView_RelCaption_initializes"); //$NON-NLS-1$
			}
			else if (relType.equalsIgnoreCase("port")) //$NON-NLS-1$
			{
				rt = RMWEclipsePlugin
						.getResourceString("DataFlowView_RelCaption_transmitted"); //$NON-NLS-1$
			}
			else
			{
				try
				{
					rt = DFO.GetPortCaptionPrefix(relType, Dir).toLowerCase();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			return rt;
		}

		/**
		 * Writes one DataItem for nParent under xRoot, then recurses into its children. A closed
		 * node is opened first, so the viewer asks for its children and any placeholder is
		 * replaced, and it is closed again afterwards. The text of the current source file is
		 * passed down to the children as srcFile.
		 */
		private void Node2XMLChildren(Element xRoot, TreeNode nParent,
				String srcFileName, String srcFile)
		{
			boolean bExpanded = false;

			if (!(viewer.getExpandedState(nParent)))
			{
				viewer.setExpandedState(nParent, true);
				bExpanded = true;
			}

			try
			{
				String HCID = ""; //$NON-NLS-1$
				String objName = ""; //$NON-NLS-1$
				String Context = ""; //$NON-NLS-1$

				int Offset, Size, Step, Cnt;

				String val = ""; //$NON-NLS-1$
				nParent.Tag.substring(0, 1);
				// The Tag without its 'v'/'c' prefix gives program, HCID, declaration HCID,
				// offset, size, step and count. Everything after that, i.e. port flag, call stack
				// and context still joined by newlines, becomes Context. Example:
				// "vPROG1\n42\n17\n0\n8\n0\n1\no\n\n-1" gives HCID 42, Offset 0, Size 8 and
				// Context "o\n\n-1".
				val = nParent.Tag.substring(1);
				buffer = val;
				objName = Split("\n"); //$NON-NLS-1$
				HCID = Split("\n"); //$NON-NLS-1$
				Split("\n");// dummy value for decl hcid //$NON-NLS-1$
				Offset = Integer.parseInt(Split("\n")); //$NON-NLS-1$
				Size = Integer.parseInt(Split("\n")); //$NON-NLS-1$
				Step = Integer.parseInt(Split("\n")); //$NON-NLS-1$
				Cnt = Integer.parseInt(Split("\n")); //$NON-NLS-1$
				Context = buffer;
				val = buffer;
				Element xItem = xRoot.getOwnerDocument()
						.createElement("DataItem"); //$NON-NLS-1$
				xRoot.appendChild(xItem);
				xItem.setAttribute("ID", HCID); //$NON-NLS-1$
				xItem.setAttribute("ProgramName", objName); //$NON-NLS-1$
				xItem.setAttribute("Offset", new Integer(Offset).toString()); //$NON-NLS-1$
				xItem.setAttribute("Size", new Integer(Size).toString()); //$NON-NLS-1$
				xItem.setAttribute("Step", new Integer(Step).toString()); //$NON-NLS-1$
				xItem.setAttribute("Cnt", new Integer(Cnt).toString()); //$NON-NLS-1$
				xItem.setAttribute("Context", Context); //$NON-NLS-1$

				// A node still in BoldFont has not been expanded, since ExpandParentNode switches
				// expanded items to NormalFont, so it is reported as not processed.
				xItem
						.setAttribute(
								"Processed", BoldFont.equals(nParent.mFont) ? "false" : "true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				String im = nParent.RelType;
				// Root nodes carry RelType "blank" and get the start caption.
				if (!im.equals("blank")) //$NON-NLS-1$
					xItem.setAttribute("RelName", RelCaption(im, bDirectionForward ? 1 : 0)); //$NON-NLS-1$
				else
					xItem.setAttribute("RelName", RelCaption("start", 0)); //$NON-NLS-1$ //$NON-NLS-2$

				HCDatabase lHCDB = null;
				// The program name from the tag leads to the program's Sid and then to its
				// HCDatabase. The repository object is closed even if reading Sid throws.
				IRntObject objProgram = ws.getRepository().FindObject("PROGRAM", objName); //$NON-NLS-1$
				String Sid;
				try
				{
					Sid = objProgram.getStringAttr("Sid"); //$NON-NLS-1$
				}
				finally
				{
					objProgram.Close();
				}
				lHCDB = ObjHCDB(Sid);

				HCObject obj = GetHCObject(lHCDB, HCID);
				int ByteSize = 0;
				ByteSize = Integer.parseInt(lHCDB.GetSetting("ByteSize", "9")); //$NON-NLS-1$ //$NON-NLS-2$
				boolean Excluded = Exclude(obj.getCaption());
				if (Excluded)
				{
					xItem.setAttribute("Excluded", "true"); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// read Report Options
				String strAttrsRes = ""; //$NON-NLS-1$
				// Report attributes come from a preference in the same name=true|... form; each
				// ticked name adds one attribute.
				IPreferenceStore ips = PreferenceConstants.getPreferenceStore();
				String strAttrs = ips
						.getString("HyperCode_ImpactReport_ReportAttrs"); //$NON-NLS-1$

				buffer = strAttrs;
				while ((strAttrsRes = Split("|")) != "") //$NON-NLS-1$ //$NON-NLS-2$
				{
					String attrname = ""; //$NON-NLS-1$
					String attrcheck = ""; //$NON-NLS-1$
					int p = strAttrsRes.indexOf("="); //$NON-NLS-1$
					attrname = strAttrsRes.substring(0, p);
					attrcheck = strAttrsRes.substring(p + 1);
					if (attrcheck.equalsIgnoreCase("true")) //$NON-NLS-1$
					{
						if (attrname.equalsIgnoreCase("Name")) //$NON-NLS-1$
							xItem.setAttribute("Name", obj.getCaption()); //$NON-NLS-1$
						else if (attrname.equalsIgnoreCase("File")) //$NON-NLS-1$
							xItem.setAttribute("File", obj.getFilename()); //$NON-NLS-1$
						else if (attrname.equalsIgnoreCase("Ln")) //$NON-NLS-1$
							xItem.setAttribute("Ln", new Integer(obj.getFromLine()).toString()); //$NON-NLS-1$
						else if (attrname.equalsIgnoreCase("Col")) //$NON-NLS-1$
							xItem.setAttribute("Col", new Integer(obj.getFromCol()).toString()); //$NON-NLS-1$
						else if (attrname.equalsIgnoreCase("OS")) //$NON-NLS-1$
						{
							// OS divides offset and size by the database ByteSize setting: Offset
							// 16, Size 8 and ByteSize 8 give "2:1".
							xItem
									.setAttribute(
											"OS", Integer.parseInt(xItem.getAttribute("Offset")) / ByteSize + ":" + Integer.parseInt(xItem.getAttribute("Size")) / ByteSize); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
						}
						else if (attrname.equalsIgnoreCase("EntityType")) //$NON-NLS-1$
						{
							xItem.setAttribute("EntityType", lHCDB.getModel().getEntity( //$NON-NLS-1$
									obj.getEntityName()).getDescription());
						}
						else if (attrname.equalsIgnoreCase("SourceText")) //$NON-NLS-1$
						{
							// The file is read only when this item's file differs from the one
							// already loaded. srcFileName and srcFile are parameters, so the
							// loaded text is reused by this node's children but not handed back to
							// its siblings.
							if (!(srcFileName.equalsIgnoreCase(obj.getFilename())))
							{
								srcFileName = obj.getFilename();
								// The source path is the directory that GetRescueName returns for
								// 4, plus the object's file name. An unreadable file leaves
								// srcFile empty and SourceText blank.
								String Name = ws.GetRescueName(new Integer(4))
										+ File.separator + obj.getFilename(); //$NON-NLS-1$
								FileInputStream fin;
								try
								{
									fin = new FileInputStream(Name);
								}
								catch (Exception e)
								{
									fin = null;
									srcFile = ""; //$NON-NLS-1$
								}
								if (fin != null)
								{
									// Reads as many bytes as available() reports, in one read, and
									// decodes them with the platform default charset.
									int nsize = fin.available();
									byte[] b = new byte[nsize];
									nsize = fin.read(b, 0, nsize);
									srcFile = new String(b);
									try
									{
										fin.close();
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
							// Requires loaded text and a selection whose ToSel is at least FromSel
							// and not -1.
							if (!srcFile.equals("") && obj.getToSel() - obj.getFromSel() >= 0 //$NON-NLS-1$
									&& obj.getToSel() != -1)
							{
								// Cuts from the last '\n' at or before FromSel to just before the
								// first '\r' after ToSel, so whole lines are kept. Example: text
								// "a\nMOVE X TO Y\r\nb", FromSel 7 and ToSel 8 give sb 1 and se
								// 12, so SourceText is "\nMOVE X TO Y".
								int sb = srcFile.lastIndexOf("\n", obj //$NON-NLS-1$
										.getFromSel());
								int se = srcFile.indexOf("\r", obj.getToSel()) == -1 ? obj //$NON-NLS-1$
										.getToSel()
										: srcFile.indexOf("\r", obj.getToSel()) - 1; //$NON-NLS-1$
								String ss = srcFile.substring(sb, se + 1);
								xItem.setAttribute("SourceText", ss); //$NON-NLS-1$
							}
							else
								xItem.setAttribute("SourceText", ""); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
				// The object and database are released before recursing, so each child opens its
				// own database and only one level is open at a time.
				if (obj != null)
					obj.Close();
				lHCDB.Free();
				obj = null;
				lHCDB = null;

				// Restores the collapsed state if this method opened the node.
				if (bExpanded)
					viewer.setExpandedState(nParent, false);

				// Reads the children list directly; the expansion above has already replaced any
				// placeholder with real nodes.
				ArrayList children = nParent.children;
				if (children != null)
				{
					for (int i = 0; i < children.toArray().length; i++)
					{
						TreeNode n = (TreeNode) children.toArray()[i];
						Node2XMLChildren(xItem, n, srcFileName, srcFile);
					}
					return;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Wrapper through which context-sensitive models are loaded and expanded, via LoadProgram,
		 * UpdateContext and ExpandNode.
		 */
		private JniWrappers DFBRE = null;
		/**
		 * When true, a path that arrived through a control relation keeps following only control
		 * relations. The value is overwritten from the preferences.
		 */
		private boolean ControlOnly = true; // Show Control relations only
		private boolean SelfDependences = false;
		/**
		 * Depth limit applied only for the Report action in FindImpact; 0 disables it.
		 */
		private int MaxDepth = 10;

		/**
		 * Any exception while creating the wrappers or reading options is printed, and the fields
		 * set before it keep their values.
		 */
		public ImpactCalculator()
		{
			super();
			try
			{
				DFBRE = new JniWrappers();
				DFO = new LegacyDataFlowOperations();
				LoadUserOptions();
				RefreshOptionVariables();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Display flags for captions only; RefreshOptionVariables handles the relation sets.
		 */
		private void LoadUserOptions()
		{
			IPreferenceStore ips = PreferenceConstants.getPreferenceStore();
			DisplayCoordinates = new Boolean(
					ips.getString("HyperCode_Impact_DisplayCoordinates")).booleanValue(); //$NON-NLS-1$
			DisplayOffsets = new Boolean(
					ips.getString("HyperCode_Impact_DisplayOffsets")).booleanValue(); //$NON-NLS-1$
			DisplayRelType = new Boolean(
					ips.getString("HyperCode_Impact_DisplayRelType")).booleanValue(); //$NON-NLS-1$
		}

		/**
		 * Adds objDecl's ID to Items, then recursively the declarations it redefines, those that
		 * redefine it and its children. Only entities listed in ConstructTypes are taken, and an
		 * ID already in Items returns at once, so cycles through Redefines stop.
		 */
		private void CollectSubItemsAndRedefines(HCDatabase ctx,
				HCObject objDecl, MCollection Items, boolean AddRedefines,
				boolean AddSubItems)
		{
			try
			{
				if (ConstructTypes.indexOf(objDecl.getEntityName()) < 0)
					return;
				if (Items.Item(objDecl.getObjectID()) != null)
					return;

				Items.add(objDecl.getObjectID(), objDecl.getObjectID());

				HCQuery q = null;
				// Step 1: Redefines and Redefined by
				if (AddRedefines)
				{
					HCAttr attr = null;
					try
					{
						// Redefines is followed only when the entity model defines that attribute;
						// a failed lookup counts as not defined.
						attr = ctx
								.getModel()
								.getEntity(objDecl.getEntityName())
								.getAttr(
										"Redefines"); //$NON-NLS-1$
					}
					catch (Exception other)
					{
					}
					if (attr != null)
					{
						q = objDecl.getRelated("Redefines"); //$NON-NLS-1$
						while (!q.EOF())
						{
							CollectSubItemsAndRedefines(ctx, q.getObject(),
									Items, AddRedefines, AddSubItems);
							q.MoveNext();
						}
						q.Close();
						q = null;

						q = objDecl.getRelated("Redefined to by"); //$NON-NLS-1$
						while (!q.EOF())
						{
							CollectSubItemsAndRedefines(ctx, q.getObject(),
									Items, AddRedefines, AddSubItems);
							q.MoveNext();
						}
						q.Close();
						q = null;
					}
				}

				// Step 2: children
				if (AddSubItems)
				{
					q = objDecl.getChildren();
					while (!q.EOF())
					{
						CollectSubItemsAndRedefines(ctx, q.getObject(), Items,
								AddRedefines, AddSubItems);
						q.MoveNext();
					}
					q.Close();
					q = null;
				}

				if (q != null)
					q.Close();
				q = null;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Adds each ancestor of objDecl while the ancestors are constructs, stopping at the first
		 * that is not. A non-construct objDecl adds nothing.
		 */
		private void CollectParents(HCObject objDecl, MCollection Items)
		{
			try
			{
				if (ConstructTypes.indexOf(objDecl.getEntityName()) < 0)
					return;
				HCObject objParent;
				objParent = objDecl.getParent();
				while (objParent != null)
				{
					if (ConstructTypes.indexOf(objParent.getEntityName()) >= 0)
					{
						Items.add(objParent.getObjectID(), objParent
								.getObjectID());
						objParent = objParent.getParent();
					}
					else
						break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Creates root nodes for hcobj. A variable uses its first Declaration, and a CONST has
		 * none. A declaration collects itself, related declarations and construct parents, then
		 * every instance of each. Anything else, such as a program, scans its subtree for
		 * variables and constants. If no root was made, an information dialog opens; otherwise the
		 * node from the last attempt is selected.
		 */
		private void Analyze(HCDatabase ctx, RRecordset rsConstructs,
				HCObject hcobj, IRntObject rntObject)
		{
			HCQuery qRoots = null;
			HCQuery qDecl = null;
			boolean found = false;
			TreeNode N = null;

			try
			{
				// CurrProgramName must be set before AnalyzeConstruct, which uses it in keys and
				// captions.
				CurrProgramName = GetProgramName(hcobj);
				if (VarTypes.indexOf(hcobj.getEntityName()) >= 0)
				{
					// collect starters
					qDecl = hcobj.getRelated("Declaration"); //$NON-NLS-1$
					if (!qDecl.EOF())
					{
						N = AnalyzeConstruct(ctx, rntObject, rsConstructs,
								hcobj, qDecl.getObject());
						found = N != null;
					}
					qDecl.Close();
					qDecl = null;
				}
				else if (hcobj.getEntityName().equalsIgnoreCase("CONST"))//$NON-NLS-1$
				{
					N = AnalyzeConstruct(ctx, rntObject, rsConstructs, hcobj,
							null);
					found = N != null;
				}
				else if (ConstructTypes.indexOf(hcobj.getEntityName()) >= 0)
				{
					MCollection Items = null;
					Items = new MCollection();
					CollectSubItemsAndRedefines(ctx, hcobj, Items,
							AddRootRedefines, AddRootSubItems);
					CollectParents(hcobj, Items);

					// MCollection positions are 1-based, so the loop runs from 1 to Count.
					for (int i = 1; i <= Items.Count(); i++)
					{
						qRoots = ctx
								.getHCObject(
										Items.Item(i).toString()).getRelated("Instances"); //$NON-NLS-1$
						while (!qRoots.EOF())
						{
							N = AnalyzeConstruct(ctx, rntObject, rsConstructs,
									qRoots.getObject(), hcobj);
							found = found || N != null;
							qRoots.MoveNext();
						}
						qRoots.Close();
						qRoots = null;
					}
				}
				else
				{
					// ObjectEntity is Program or UsingArea or Division,...
					qRoots = hcobj.getSubTree(VarTypes + "|" + "CONST");//$NON-NLS-1$ //$NON-NLS-2$
					// The subtree query takes a '|'-joined type list: every variable type plus
					// CONST.
					while (!qRoots.EOF())
					{
						if (qRoots.getObject().getEntityName()
								.equalsIgnoreCase("CONST")) //$NON-NLS-1$
						{
							N = AnalyzeConstruct(ctx, rntObject, rsConstructs,
									qRoots.getObject(), null);
							found = found || N != null;
						}
						else
						{
							qDecl = qRoots.getObject().getRelated(
									"Declaration"); //$NON-NLS-1$
							if (!qDecl.EOF())
							{
								N = AnalyzeConstruct(ctx, rntObject,
										rsConstructs, qRoots.getObject(),
										qDecl.getObject());
								found = found || N != null;
							}
							qDecl.Close();
							qDecl = null;
						}
						qRoots.MoveNext();
					}
					qRoots.Close();
					qRoots = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// N is the result of the last attempt, so an earlier successful root is not selected
			// when the last attempt returned null.
			if (!found)
			{
				String[] strarButtonLabels = { RMWEclipsePlugin
						.getResourceString("DataFlowView_Analyze_msg_button_ok") }; //$NON-NLS-1$
				MessageDialog msgDlg = new MessageDialog(
						viewer.getControl().getShell(),
						RMWEclipsePlugin
								.getResourceString("DataFlowView_Analyze_msg_title"), //$NON-NLS-1$
						null,
						RMWEclipsePlugin
								.getResourceString("DataFlowView_Analyze_msg_text"), MessageDialog.INFORMATION, //$NON-NLS-1$
						strarButtonLabels, 0);
				msgDlg.setBlockOnOpen(true);
				msgDlg.open();
				msgDlg.close();
			}
			else if (N != null)
				viewer.setSelection(new StructuredSelection(N), true);
			// Closes queries left open when an exception cut the loops short.
			if (qRoots != null)
				qRoots.Close();
			if (qDecl != null)
				qDecl.Close();
			qRoots = null;
			qDecl = null;
		}

		/**
		 * Chooses a port flag for HCID from its parent's flag. Without a Transfer relation the
		 * result is "n". With one, a parent flag of "n" or "i" gives "o" on an empty call stack;
		 * otherwise RETURN or USING ports give "r", ENDRUN gives "e" and the rest give "o". A
		 * parent flag of "o", "r" or "e" gives "i". AnalyzeConstruct passes true and "n", so a
		 * root with a Transfer gets "o".
		 */
		private String GetPortFlag(String HCID, HCDatabase ctx,
				boolean EmptyStack, String parentFlag)
		{
			String result = ""; // n - nothing, o - out-port, i - in-port, r - return, e - endrun //$NON-NLS-1$
			HCQuery qPort = null;
			result = "n"; //$NON-NLS-1$
			try
			{
				qPort = ctx.getHCObject(HCID).getRelated("Transfer"); //$NON-NLS-1$
				if (qPort == null)
					return result;
				if (!qPort.EOF())
				{
					if (parentFlag.equalsIgnoreCase("n") || parentFlag.equalsIgnoreCase("i")) //$NON-NLS-1$ //$NON-NLS-2$
					{
						if (EmptyStack)
							result = "o"; //$NON-NLS-1$
						else
						{
							String s = qPort.getObject().getAttribute("PortType"); //$NON-NLS-1$
							if (s.equalsIgnoreCase("RETURN")) //$NON-NLS-1$
								result = "r"; //$NON-NLS-1$
							else if (s.equalsIgnoreCase("ENDRUN")) //$NON-NLS-1$
								result = "e"; //$NON-NLS-1$
							else if (s.equalsIgnoreCase("USING")) //$NON-NLS-1$
								result = "r"; //$NON-NLS-1$
							else
								result = "o"; //$NON-NLS-1$
						}
					}
					else if (parentFlag.equalsIgnoreCase("o")) //$NON-NLS-1$
						result = "i"; //$NON-NLS-1$
					else if (parentFlag.equalsIgnoreCase("r") //$NON-NLS-1$
							|| parentFlag.equalsIgnoreCase("e")) //$NON-NLS-1$
						result = "i"; //$NON-NLS-1$
				}
				qPort.Close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Models in this list are expanded through DFBRE instead of the Dependencies table:
		 * FillRelQueries skips that table for them, and FindImpact calls ExpandNode for them.
		 */
		private boolean ContextSensitive(String ModelName)
		{
			ModelName = ModelName.toUpperCase();
			if (ModelName.equals("COBOL") || ModelName.equals("NATURAL") //$NON-NLS-1$ //$NON-NLS-2$
					|| ModelName.equals("NATSUBROUTINE") //$NON-NLS-1$
					|| ModelName.equals("APSFILE")) //$NON-NLS-1$
				return true;
			else
				return false;
		}

		/**
		 * Context for HCID, which stays "-1" unless the model is context-sensitive, BREFile is
		 * known and the tree loads. UpdateContext returns the result length; the text is then
		 * fetched into a buffer of that length and trimmed.
		 */
		private String GetContext(String Sid, String BREFile, String ModelName,
				String HCID)
		{
			String cnxt = "-1"; //$NON-NLS-1$
			if (!ContextSensitive(ModelName) || BREFile.equals("")) //$NON-NLS-1$
			{
				return cnxt;
			}
			if (LoadBRETree(Sid, BREFile, ModelName))
			{
				int resLength = DFBRE.UpdateContext(HCID + "|" + cnxt); //$NON-NLS-1$
				if (resLength != 0)
				{
					StringBuffer res = new StringBuffer();
					res.setLength(resLength);
					if (DFBRE.GetUpdateContextResult(res) != 0)
					{
						cnxt = res.toString().trim();
					}
				}
			}
			return cnxt;
		}

		/**
		 * Builds or reuses one root node for hcObj, using objDecl for the memory layout; objDecl
		 * is null for constants. After a warning it returns null if no program was found or the
		 * item has no layout.
		 */
		private TreeNode AnalyzeConstruct(HCDatabase ctx, IRntObject rntObject,
				RRecordset rsConstructs, HCObject hcObj, HCObject objDecl)
		{
			TreeNode result = null;
			try
			{
				if (CurrProgramName.equals("")) //$NON-NLS-1$
				{
					String[] strarButtonLabels = { RMWEclipsePlugin
							.getResourceString("DataFlowView_AnalyzeConstruct_msg_button_ok") }; //$NON-NLS-1$
					MessageDialog msgDlg = new MessageDialog(
							viewer.getControl().getShell(),
							RMWEclipsePlugin
									.getResourceString("DataFlowView_AnalyzeConstruct_msg_title"), //$NON-NLS-1$
							null,
							RMWEclipsePlugin
									.getResourceString("DataFlowView_AnalyzeConstruct_msg_text"), //$NON-NLS-1$
							MessageDialog.WARNING, strarButtonLabels, 0);
					msgDlg.setBlockOnOpen(true);
					msgDlg.open();
					msgDlg.close();
					return result;
				}
				IntHolder Offset = new IntHolder();
				IntHolder Size = new IntHolder();
				IntHolder Step = new IntHolder();
				IntHolder Cnt = new IntHolder();
				String DeclHCID;
				// With a declaration, GetOS reads offset, size, step and count from Constructs.
				// Without one, as for a constant, the range is empty, the count is 1 and the
				// declaration HCID is "0".
				if (objDecl != null)
				{
					GetOS(hcObj, objDecl.getObjectID(), rsConstructs, Offset,
							Size, Step, Cnt);
					DeclHCID = objDecl.getObjectID();
				}
				else
				{
					Offset.set(0);
					Size.set(0);
					Step.set(0);
					Cnt.set(1);
					DeclHCID = "0"; //$NON-NLS-1$
				}
				// Zero offset and size, as from a declaration not found in Constructs, mean there
				// is no layout. The -1/-1 pair from a Multiple entry passes.
				if (Offset.get() == 0 && Size.get() == 0
						&& !hcObj.getEntityName().equalsIgnoreCase("CONST")) //$NON-NLS-1$
				{
					String[] strarButtonLabels = { RMWEclipsePlugin
							.getResourceString("DataFlowView_AnalyzeConstruct_msg_button_ok_2") }; //$NON-NLS-1$
					MessageDialog msgDlg = new MessageDialog(
							viewer.getControl().getShell(),
							RMWEclipsePlugin
									.getResourceString("DataFlowView_AnalyzeConstruct_msg_title_2"), //$NON-NLS-1$
							null,
							RMWMessages.getFormattedString(RMWEclipsePlugin
									.getResourceString("DataFlowView_AnalyzeConstruct_msg_text_2"), hcObj.getCaption()), //$NON-NLS-1$
							MessageDialog.WARNING, strarButtonLabels, 0);
					msgDlg.setBlockOnOpen(true);
					msgDlg.open();
					msgDlg.close();
					return result;
				}
				// Identity string: program, HCID, declaration HCID, offset, size, step, count,
				// port flag, an empty call stack and context, joined by '\n'. Example:
				// "PROG1\n42\n17\n0\n8\n0\n1\no\n\n-1"; the 'v' or 'c' prefix is added below.
				String key = CurrProgramName + '\n' + hcObj.getObjectID()
						+ '\n' + DeclHCID + '\n' + Offset.get() + '\n'
						+ Size.get() + '\n' + Step.get() + '\n' + Cnt.get()
						+ '\n' + GetPortFlag(hcObj.getObjectID(), ctx, true, "n") + '\n' + '\n' //$NON-NLS-1$
						+ GetContext(rntObject.getObjectID(),
								BRESource(rntObject.getObjectID()), ctx.getModel()
										.getModelName(), hcObj.getObjectID());
				String txt;
				if (hcObj.getEntityName().equalsIgnoreCase("CONST")) //$NON-NLS-1$
				{
					key = "c" + key; //$NON-NLS-1$
					txt = RMWEclipsePlugin
							.getResourceString("DataFlowView_Analyze_constant") //$NON-NLS-1$
							+ hcObj.getCaption()
							+ " "
							+ RMWEclipsePlugin
									.getResourceString("DataFlowView_Analyze_in") //$NON-NLS-1$
							+ " " + CurrProgramName; //$NON-NLS-1$
					if (DisplayCoordinates)
					{
						txt += " "
								+ RMWEclipsePlugin
										.getResourceString("DataFlowView_Analyze_ln") //$NON-NLS-1$
								+ "  " + hcObj.getFromLine() + ", "
								+ RMWEclipsePlugin
										.getResourceString("DataFlowView_Analyze_col") //$NON-NLS-1$
								+ " " + hcObj.getFromCol();
					}
				}
				else
				{
					txt = hcObj.getCaption() + " in " + CurrProgramName; //$NON-NLS-1$
					if (DisplayCoordinates)
					{
						txt += " "
								+ RMWEclipsePlugin
										.getResourceString("DataFlowView_Analyze_ln") //$NON-NLS-1$
								+ "  " + hcObj.getFromLine() + ", "
								+ RMWEclipsePlugin
										.getResourceString("DataFlowView_Analyze_col") //$NON-NLS-1$
								+ " " + hcObj.getFromCol();
					}
					// Offsets are shown in units of HCWSByteSize: 16 and 8 with a divisor of 8
					// give " [2:1]". Hidden when either value is -1.
					if (DisplayOffsets && Offset.get() != -1 && Size.get() != -1)
						txt += " [" + Offset.get() / HCWSByteSize + ":" + Size.get() / HCWSByteSize + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					key = "v" + key; //$NON-NLS-1$
				}
				TreeNode N = null;
				// Reuses an existing root whose Tag equals key, so analysing the same item twice
				// does not add a second root.
				if (((ViewContentProvider) viewer.getContentProvider()).invisibleRoot.children == null
						|| ((ViewContentProvider) viewer.getContentProvider()).invisibleRoot.children
								.size() == 0)
					N = null;
				else
				{
					// Try fast find
					N = null;
					for (int i = 0; i < ((ViewContentProvider) viewer.getContentProvider()).invisibleRoot.children
							.toArray().length; i++)
					{
						if (((TreeNode) ((ViewContentProvider) viewer.getContentProvider()).invisibleRoot.children
								.toArray()[i]).Tag.equals(key))
						{
							N = (TreeNode) ((ViewContentProvider) viewer.getContentProvider()).invisibleRoot.children
									.toArray()[i];
							break;
						}
					}
				}
				if (N == null)
				{
					N = ((ViewContentProvider) viewer.getContentProvider())
							.Add(((ViewContentProvider) viewer.getContentProvider()).invisibleRoot,
									txt);
					// InitNode styles the node and may give it its "Expanding..." placeholder.
					// RelType "blank" selects the root icon and the start caption in reports.
					InitNode(N, key, Exclude(hcObj.getCaption()));
					N.RelType = "blank"; //$NON-NLS-1$
					viewer.refresh();
				}
				result = N;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Rebuilds every root with the current options. Each root is removed, and its program name
		 * and HCID are kept once in nodes; then each pair is analysed again with a newly opened
		 * database. Expanded subtrees are lost, and drawing is suspended until the end.
		 */
		private void RefreshExplorer()
		{
			TreeNode N = null;
			MCollection nodes = new MCollection();
			viewer.getTree().setRedraw(false);
			if (((ViewContentProvider) viewer.getContentProvider()).invisibleRoot.children != null)
			{
				// Always takes the first remaining root, so removing it inside the loop skips
				// nothing.
				while (!(((ViewContentProvider) viewer.getContentProvider()).invisibleRoot.children == null || ((ViewContentProvider) viewer.getContentProvider()).invisibleRoot.children
						.toArray().length == 0))
				{
					N = (TreeNode) ((ViewContentProvider) viewer.getContentProvider()).invisibleRoot.children
							.toArray()[0];
					String HCID = ""; //$NON-NLS-1$
					String objName = ""; //$NON-NLS-1$
					IntHolder Offset = new IntHolder();
					IntHolder Size = new IntHolder();
					String val = ""; //$NON-NLS-1$
					N.Tag.substring(0, 1);
					// Only the program name and HCID are read from the tag; Analyze computes the
					// layout again.
					val = N.Tag.substring(1);
					buffer = val;
					objName = Split("\n"); //$NON-NLS-1$
					HCID = Split("\n"); //$NON-NLS-1$
					Split("\n");// dummy value for decl hcid //$NON-NLS-1$
					val = buffer;
					String key = ""; //$NON-NLS-1$
					key = objName + "\n" + HCID; //$NON-NLS-1$
					// Remember each analyzed object once
					String objinfo = null;
					// Deduplicates by program and HCID, so roots that came from the same item are
					// analysed once.
					objinfo = (String) nodes.Item(key);
					if (objinfo == null)
						nodes.add(key, key);
					((ViewContentProvider) viewer.getContentProvider()).invisibleRoot.removeChild(N);
				}

				for (int i = 1; i <= nodes.Count(); i++)
				{
					String key = (String) nodes.Item(i);
					String objName = ""; //$NON-NLS-1$
					String HCID = ""; //$NON-NLS-1$
					buffer = key;
					objName = Split("\n"); //$NON-NLS-1$
					HCID = Split("\n"); //$NON-NLS-1$
					HCDatabase curr_ctx = null;
					try
					{
						curr_ctx = ObjHCDB(ProgramSid(objName));
						RRecordset rsConstructs = InitConstructsRecordset(curr_ctx);
						inithypercodeobjects(curr_ctx);
						// Analyze receives the program's repository object, found again from its
						// name.
						Analyze(curr_ctx, rsConstructs,
								curr_ctx.getHCObject(HCID),
								ws.getRepository().Object(ProgramSid(objName)));
						if (curr_ctx != null)
							curr_ctx.Free();
						if (rsConstructs != null)
							rsConstructs.Close();
						rsConstructs = null;
						curr_ctx = null;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			viewer.getTree().setRedraw(true);
			viewer.refresh();
		}

		/**
		 * Changes the expansion direction. From a button, with roots present, the user is asked
		 * first. Any answer except Yes returns false and keeps the old direction. Yes rebuilds the
		 * roots through RefreshExplorer before the flag changes; roots are built without using the
		 * direction.
		 */
		public boolean SetDirection(boolean bForward, boolean bFromClick)
		{
			if (bFromClick && ((ViewContentProvider) viewer
					.getContentProvider()).invisibleRoot != null && !(((ViewContentProvider) viewer
					.getContentProvider()).invisibleRoot.children == null || ((ViewContentProvider) viewer
					.getContentProvider()).invisibleRoot.children
					.toArray().length == 0))
			{
				int result = 0;
				String[] strarButtonLabels = {
						RMWEclipsePlugin
								.getResourceString("DataFlowView_SetDirection_msg_button_yes"), //$NON-NLS-1$
						RMWEclipsePlugin
								.getResourceString("DataFlowView_SetDirection_msg_button_no") }; //$NON-NLS-1$
				MessageDialog msgDlg = new MessageDialog(
						viewer.getControl().getShell(),
						RMWEclipsePlugin
								.getResourceString("DataFlowView_SetDirection_msg_title"), //$NON-NLS-1$
						null,
						RMWEclipsePlugin
								.getResourceString("DataFlowView_SetDirection_msg_text"), //$NON-NLS-1$
						MessageDialog.WARNING, strarButtonLabels, 0);
				msgDlg.setBlockOnOpen(true);
				result = msgDlg.open();
				msgDlg.close();
				// open returns the index of the pressed button, so only the first button
				// continues.
				if (result != 0)
					return false;

				RefreshExplorer();
			}
			bDirectionForward = bForward;
			return true;
		}

		/**
		 * Before the expansion, every node whose Key equals this node's Tag gets NormalFont; after
		 * it, every node with the same Tag does. All copies of the item, including ones added
		 * during this expansion, therefore show as processed.
		 */
		public void ExpandParentNode(TreeNode Node)
		{
			// 1. Mark nodes with the expanded node's key as processed
			SetNodesAttr(
					((ViewContentProvider) viewer.getContentProvider()).invisibleRoot,
					true, Node.Tag);
			ExpandParentNodeImp(Node);
			// 2. Mark nodes with the expanded node's tag as processed
			SetNodesAttr(
					((ViewContentProvider) viewer.getContentProvider()).invisibleRoot,
					false, Node.Tag);
		}

		/**
		 * Caption "[offset:size]" in units of ByteSize, plus an occurs phrase for arrays. Size
		 * rounds down but shows at least 1. Example: Offset 16, Size 4, Step "8", Cnt "3" and
		 * ByteSize 8 give "[2:1]" followed by the text for occurs 3 times every 1 bytes. Returns
		 * "" when both offset and size are -1.
		 */
		private String GetOSCaption(int Offset, int Size, String Step,
				String Cnt, int ByteSize)
		{
			String resGetOSCaption = ""; //$NON-NLS-1$
			if (Offset == -1 && Size == -1)
				return ""; //$NON-NLS-1$

			String s = ""; //$NON-NLS-1$
			MCollection Steps = new MCollection();
			// Step may list several comma-separated strides; each is divided by ByteSize and
			// joined again with commas.
			buffer = Step;
			while (!buffer.equals("")) //$NON-NLS-1$
			{
				Steps.add("", Split(",")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			for (int i = 1; i <= Steps.Count(); i++)
			{
				if (s.equals("")) //$NON-NLS-1$
				{
					s = Integer.toString(Integer.parseInt((String) Steps
							.Item(i))
							/ ByteSize);
				}
				else
				{
					s += "," + Integer.toString(Integer.parseInt((String) Steps.Item(i)) / ByteSize); //$NON-NLS-1$
				}
			}
			resGetOSCaption = "[" //$NON-NLS-1$
					+ (Offset != -1 ? Integer.toString(Offset / ByteSize) : "") //$NON-NLS-1$
					+ ((Size != -1) ? ":" //$NON-NLS-1$
							+ Integer.toString(Size / ByteSize == 0 ? 1
									: Size / ByteSize) : "") + "]" //$NON-NLS-1$ //$NON-NLS-2$
					+ ((Step.equals("0")) ? "" : " " + RMWEclipsePlugin.getResourceString("DataFlowView_OSCaption_occurs") + " " + Cnt + " " + RMWEclipsePlugin.getResourceString("DataFlowView_OSCaption_times_every") + " " + s + " " + RMWEclipsePlugin.getResourceString("DataFlowView_OSCaption_bytes")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$
			return resGetOSCaption;
		}

		private String GetCoordinatesCaption(HCObject hcObj)
		{
			String resGetCoordinatesCaption = ""; //$NON-NLS-1$
			try
			{

				String Ln = ""; //$NON-NLS-1$
				Ln = Integer.toString(hcObj.getFromLine());
				resGetCoordinatesCaption = RMWMessages
						.getFormattedString(
								RMWEclipsePlugin
										.getResourceString("DataFlowView_ImpactCalculator_GetCoordinatesCaption"), new String[] { Ln, Integer.toString(hcObj.getFromCol()) }); //$NON-NLS-1$
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return resGetCoordinatesCaption;
		}

		/**
		 * Turns FindImpact output into child nodes under ParentNode. Children holds one group per
		 * program: item 1 is the Sid, and each later item is a per-HCID collection. In it, item 1
		 * is the HCID and later items are strings of fromID, port flag, call stack, offset, size,
		 * step, count, program, declaration HCID, depth, context and relation types, separated by
		 * '\n'. Each group's database is opened once and freed after its elements.
		 */
		private void AddChildren(MCollection Children, TreeNode ParentNode)
		{
			String key = ""; //$NON-NLS-1$
			String txt = ""; //$NON-NLS-1$
			String prefix = ""; //$NON-NLS-1$
			HCDatabase curr_ctx = null;
			HCObject hcObj = null;
			String Sid = ""; //$NON-NLS-1$
			String HCID = ""; //$NON-NLS-1$
			String ObjName = ""; //$NON-NLS-1$
			String RelType = ""; //$NON-NLS-1$
			String DeclHCID = ""; //$NON-NLS-1$
			int Offset = 0;
			int Size = 0;
			int Step = 0;
			String Cnt = ""; //$NON-NLS-1$
			String Context = ""; //$NON-NLS-1$
			String PortFlag = ""; //$NON-NLS-1$
			String CallStack = ""; //$NON-NLS-1$
			String val = ""; //$NON-NLS-1$
			MCollection elems = null;
			TreeNode newNode;
			int i = 0;

			try
			{
				for (int sidIdx = 1; sidIdx <= Children.Count(); sidIdx++)
				{
					Sid = (String) ((MCollection) Children.Item(sidIdx)).Item(1);
					curr_ctx = ObjHCDB(Sid);
					int ByteSize = Integer.parseInt(curr_ctx.GetSetting("ByteSize", "9")); //$NON-NLS-1$ //$NON-NLS-2$
					for (int idx = 2; idx <= ((MCollection) Children.Item(sidIdx)).Count(); idx++)
					{
						elems = (MCollection) ((MCollection) Children.Item(sidIdx))
								.Item(idx);
						HCID = (String) elems.Item(1);
						// Fields are read in the order AddImpactItem wrote them; fromID and depth
						// are not used here.
						for (i = 2; i <= elems.Count(); i++)
						{
							val = (String) elems.Item(i);
							buffer = val;
							Split("\n"); //$NON-NLS-1$
							PortFlag = Split("\n"); //$NON-NLS-1$
							CallStack = Split("\n"); //$NON-NLS-1$
							Offset = Integer.parseInt(Split("\n")); //$NON-NLS-1$
							Size = Integer.parseInt(Split("\n")); //$NON-NLS-1$
							Step = Integer.parseInt(Split("\n")); //$NON-NLS-1$
							Cnt = Split("\n"); //$NON-NLS-1$
							ObjName = Split("\n"); //$NON-NLS-1$
							DeclHCID = Split("\n"); //$NON-NLS-1$
							Split("\n"); // Depth //$NON-NLS-1$
							Context = Split("\n"); //$NON-NLS-1$
							RelType = Split("\n"); //$NON-NLS-1$
							val = buffer;

							hcObj = curr_ctx.getHCObject(HCID);
							if (!(hcObj.equals(null)))
							{
								prefix = hcObj.getCaption();
								if (DisplayCoordinates)
								{
									prefix += " " + GetCoordinatesCaption(hcObj); //$NON-NLS-1$
								}

								// Key used to detect duplicate dependences
								key = ObjName + '\n' + HCID + '\n' + DeclHCID
										+ '\n' + Offset + '\n' + Size + '\n'
										+ Step + '\n' + Cnt + '\n' + PortFlag
										+ '\n' + CallStack + '\n' + Context;
								// Declaration HCID "0" marks a constant, which gets the prefix 'c'
								// and no offset caption. Variables get 'v' and, when enabled, the
								// GetOSCaption text.
								if (DeclHCID.equals("0")) //$NON-NLS-1$
									key = "c" + key; //$NON-NLS-1$
								else
								{
									if (DisplayOffsets)
										prefix += " " + GetOSCaption(Offset, Size, Integer.toString(Step), Cnt, ByteSize); //$NON-NLS-1$
									key = "v" + key; //$NON-NLS-1$
								}

								val = RelType;
								buffer = val;
								// One node is added per relation name read from RelType, until
								// Split returns empty.
								for (RelType = Split("\n"); !RelType.equals(""); RelType = Split("\n")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
								{
									txt = prefix;

									// Add Activation Relation Type (Caption)
									// if requested by the user
									if (DisplayRelType)
										txt += " - "
												+ DFO
														.GetPortCaptionPrefix(
																RelType,
																bDirectionForward ? 1
																		: 0);
									txt += " in " + ObjName; //$NON-NLS-1$
									newNode = null;
									newNode = ((ViewContentProvider) viewer
											.getContentProvider())
											.GetNodeByKey(
													((ViewContentProvider) viewer
															.getContentProvider()).invisibleRoot,
													key);
									// Both branches add a new node, but only the first node for a
									// key stores it; later copies take their style from the first
									// in InitNode.
									if (newNode == null)
									{
										newNode = ((ViewContentProvider) viewer
												.getContentProvider()).Add(
												ParentNode, txt);
										newNode.Key = key;
									}
									else
									{
										newNode = ((ViewContentProvider) viewer
												.getContentProvider()).Add(
												ParentNode, txt);
									}
									if (RelType == null
											|| RelType.equalsIgnoreCase("")) //$NON-NLS-1$
									{
										RelType = "unknown"; //$NON-NLS-1$
									}
									else if (RelType.endsWith("*")) //$NON-NLS-1$
									{
										// A trailing '*' becomes "[star]", so "comp*" turns into
										// "comp[star]", the form that RelCaption tests for and
										// that the icon name uses.
										RelType = RelType.substring(0, RelType
												.length() - 1)
												+ "[star]"; //$NON-NLS-1$
									}
									// RelType "sed" is stored as "used".
									newNode.RelType = RelType.equals("sed") ? "used" : RelType; //$NON-NLS-1$ //$NON-NLS-2$

									InitNode(newNode, key, Exclude(hcObj.getCaption()));
								}
								hcObj.Close();
							}
						}
					}
					if (curr_ctx != null)
						curr_ctx.Free();
					curr_ctx = null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Files one expansion result. When Sid is the program being processed, it goes to IDs, the
		 * next round for that program; otherwise it goes to Active under Sid, in a group whose
		 * item 1 is the Sid. Inside a group, results are kept per HCID, whose item 1 is the HCID,
		 * and stored under "k"+key as key+"\n"+RelType. A repeated key gets the new type appended
		 * unless the stored list already starts with it: move, then used, gives "...\nmove\nused".
		 */
		private void AddSidID(MCollection Active, MCollection IDs,
				String ActiveSid, String Sid, String HCID, String key,
				String RelType)
		{
			if (Active.equals(null))
				return;

			MCollection newids = null;
			if (Sid.equalsIgnoreCase(ActiveSid))
				newids = IDs;
			else
			{
				newids = null;
				newids = (MCollection) Active.Item(Sid);
				if (newids == null)
				{
					newids = new MCollection();
					newids.add("", Sid); //$NON-NLS-1$
					Active.add(Sid, newids);
				}
			}

			MCollection newels = null;
			newels = (MCollection) newids.Item(HCID);
			if (newels == null)
			{
				newels = new MCollection();
				newels.add("", HCID); //$NON-NLS-1$
				newids.add(HCID, newels);
			}

			if (!InCollection(newels, "k" + key)) //$NON-NLS-1$
				newels.add("k" + key, key + "\n" + RelType); //$NON-NLS-1$ //$NON-NLS-2$
			else
			{
				String rt = (String) newels.Item("k" + key); //$NON-NLS-1$
				rt = rt.substring(key.length() + 1);
				if (!rt.startsWith(RelType))
				{
					rt = rt + "\n" + RelType;//$NON-NLS-1$
					newels.Remove("k" + key); //$NON-NLS-1$
					newels
							.add("k" + key, key + "\n" + rt); //$NON-NLS-1$ //$NON-NLS-2$
				}

			}
		}

		/**
		 * True when key maps to a non-null value, which relies on MCollection.Item returning null
		 * for unknown keys.
		 */
		private boolean InCollection(MCollection C, String key)
		{
			try
			{
				Object v = null;
				v = C.Item(key);
				if (v != null)
					return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}

		/**
		 * Only "Expand" records anything: the key gets an ID of 0 in front, goes to AddSidID, and
		 * -1 is returned. The other actions return 0 without storing. First an empty declaration
		 * HCID becomes "0" and an empty context becomes "-1". Example stored key:
		 * "0\nn\n\n0\n8\n0\n1\nPROG1\n17\n1\n-1".
		 */
		private int AddImpactItem(String Action, RRecordset rsRes,
				RDatabase resDB, MCollection Active, MCollection IDs,
				String ActiveSid, int parentID, String ObjName, String Sid,
				String HCID, String DeclHCID, int Offset, int Size,
				String Step, String Cnt, String Context, String PortFlag,
				String CallStack, String RelType, int Direction, int Depth)
		{
			int ID = 0;
			if (DeclHCID.equals(""))//$NON-NLS-1$
				DeclHCID = "0"; //$NON-NLS-1$
			if (Context.equals(""))//$NON-NLS-1$
				Context = "-1"; //$NON-NLS-1$

			String key = ""; //$NON-NLS-1$
			key = PortFlag + '\n' + CallStack + '\n' + Offset + '\n' + Size
					+ '\n' + Step + '\n' + Cnt + '\n' + ObjName + '\n'
					+ DeclHCID + '\n' + Depth + '\n' + Context;
			if (Action.equalsIgnoreCase("Report")) //$NON-NLS-1$
			{
			}
			else if (Action.equalsIgnoreCase("Expand")) //$NON-NLS-1$
			{
				key = ID + "\n" + key; //$NON-NLS-1$
				AddSidID(Active, IDs, ActiveSid, Sid, HCID, key, RelType);
				return -1;
			}
			else if (Action.equalsIgnoreCase("SubTree")) //$NON-NLS-1$
			{
			}
			else if (Action.equalsIgnoreCase("AutoDetect")) //$NON-NLS-1$
			{
			}
			return 0;
		}

		/**
		 * With self dependences allowed, every step passes. Otherwise a step is rejected only when
		 * program, HCID, offset, size, step, count, context and call stack all equal the source's,
		 * which stops an item leading straight back to itself.
		 */
		private boolean CheckSelfDependences(String Sid, String HCID,
				int Offset, int Size, String Step, String Cnt, String Context,
				String CallStack, String newSid, String newHCID, int newOffset,
				int newSize, String newStep, String newCnt, String newContext,
				String newCallStack)
		{
			boolean resCheckSelfDependences = false;
			if (SelfDependences == true)
			{
				resCheckSelfDependences = true;
			}
			else
				resCheckSelfDependences = !Sid.equals(newSid)
						|| !HCID.equals(newHCID) || (Offset != newOffset)
						|| (Size != newSize) || !Step.equals(newStep)
						|| !Cnt.equals(newCnt) || !Context.equals(newContext)
						|| !CallStack.equals(newCallStack);
			return resCheckSelfDependences;
		}

		/**
		 * Builds query heads ending in " in ", which FindImpact completes with "(" + HCID list +
		 * ")". Index 0 means backward and 1 forward, and it picks which numbered columns are from
		 * and to. For Index 1, the Dependencies query reads from columns 2 and to columns 1, the
		 * data-flow Relationships query from 1 and to 2, and the condition query from 2 and to 1.
		 */
		private void FillRelQueries(int Index, MCollection strQueries,
				MCollection strExtQueries, String ModelName)
		{
			int fromidx = (Index == 0) ? 1 : 2;
			int toidx = (Index == 0) ? 2 : 1;
			String strQuery;
			// Context-sensitive models skip the Dependencies table; FindImpact gets their
			// dependencies from DFBRE.
			if (!ContextSensitive(ModelName) && !ActiveDepends.equals("")) //$NON-NLS-1$
			{
				strQuery = "select  D.Type as RelType, " //$NON-NLS-1$
						+ "D.VarHCID" //$NON-NLS-1$
						+ toidx
						+ " as toVarHCID, D.DeclHCID" //$NON-NLS-1$
						+ toidx
						+ " as toDeclHCID," //$NON-NLS-1$
						+ "D.VarHCID" //$NON-NLS-1$
						+ fromidx
						+ " as fromVarHCID, D.DeclHCID" //$NON-NLS-1$
						+ fromidx
						+ " as fromDeclHCID," //$NON-NLS-1$
						+ " D.Offset" //$NON-NLS-1$
						+ fromidx
						+ " as fromOffset, D.Size" //$NON-NLS-1$
						+ fromidx
						+ " as fromSize,  " //$NON-NLS-1$
						+ " D.Step" //$NON-NLS-1$
						+ fromidx
						+ " as fromStep, D.Cnt" //$NON-NLS-1$
						+ fromidx
						+ " as fromCnt,  " //$NON-NLS-1$
						+ " D.Offset" //$NON-NLS-1$
						+ toidx
						+ " as toOffset, D.Size" //$NON-NLS-1$
						+ toidx
						+ " as toSize,  " //$NON-NLS-1$
						+ " D.Step" //$NON-NLS-1$
						+ toidx
						+ " as toStep, D.Cnt" //$NON-NLS-1$
						+ toidx
						+ " as toCnt, D.Sync  " //$NON-NLS-1$
						+ "from  Dependencies D " //$NON-NLS-1$
						+ "where Type in (" + ActiveDepends + ")" //$NON-NLS-1$ //$NON-NLS-2$
						+ "and D.VarHCID" + fromidx + " in "; //$NON-NLS-1$ //$NON-NLS-2$
				strQueries.add("", strQuery); //$NON-NLS-1$
			}
			fromidx = (Index == 0) ? 2 : 1;
			toidx = (Index == 0) ? 1 : 2;
			if (!DataFlowRels.equals("")) //$NON-NLS-1$
			{
				strQuery = "select R.RelID as RelType, " //$NON-NLS-1$
						+ "R.HCID" //$NON-NLS-1$
						+ toidx
						+ " as toDeclHCID, R.OriginHCID" //$NON-NLS-1$
						+ toidx
						+ " as toVarHCID, " //$NON-NLS-1$
						+ "R.HCID" //$NON-NLS-1$
						+ fromidx
						+ " as fromDeclHCID, R.OriginHCID" //$NON-NLS-1$
						+ fromidx
						+ " as fromVarHCID, " //$NON-NLS-1$
						+ "R.Offset" //$NON-NLS-1$
						+ toidx
						+ " as toOffset, R.Size" //$NON-NLS-1$
						+ toidx
						+ " as toSize, " //$NON-NLS-1$
						+ "R.Step" //$NON-NLS-1$
						+ toidx
						+ " as toStep, R.Cnt" //$NON-NLS-1$
						+ toidx
						+ " as toCnt, " //$NON-NLS-1$
						+ "R.Offset" //$NON-NLS-1$
						+ fromidx
						+ " as fromOffset, R.Size" //$NON-NLS-1$
						+ fromidx
						+ " as fromSize, " //$NON-NLS-1$
						+ "R.Step" //$NON-NLS-1$
						+ fromidx
						+ " as fromStep, R.Cnt" //$NON-NLS-1$
						+ fromidx
						+ " as fromCnt, R.Sync  " //$NON-NLS-1$
						+ "from Relationships R " //$NON-NLS-1$
						+ "where R.RelID in (" + DataFlowRels + ")" //$NON-NLS-1$ //$NON-NLS-2$
						+ " and R.OriginHCID" + fromidx //$NON-NLS-1$
						+ " in "; //$NON-NLS-1$
				strQueries.add("", strQuery); //$NON-NLS-1$
			}
			if (!ActiveCond.equals("")) //$NON-NLS-1$
			{
				fromidx = (Index == 1) ? 2 : 1;
				toidx = (Index == 1) ? 1 : 2;
				strQuery = "select R.RelID as RelType, " //$NON-NLS-1$
						+ "R.HCID" //$NON-NLS-1$
						+ toidx
						+ " as toDeclHCID, R.OriginHCID" //$NON-NLS-1$
						+ toidx
						+ " as toVarHCID, " //$NON-NLS-1$
						+ "R.HCID" //$NON-NLS-1$
						+ fromidx
						+ " as fromDeclHCID, R.OriginHCID" //$NON-NLS-1$
						+ fromidx
						+ " as fromVarHCID, " //$NON-NLS-1$
						+ "R.Offset" //$NON-NLS-1$
						+ fromidx
						+ " as FromOffset, R.Size" //$NON-NLS-1$
						+ fromidx
						+ " as FromSize, " //$NON-NLS-1$
						+ "R.Step" //$NON-NLS-1$
						+ fromidx
						+ " as fromStep, R.Cnt" //$NON-NLS-1$
						+ fromidx
						+ " as fromCnt,  " //$NON-NLS-1$
						+ "R.Offset" //$NON-NLS-1$
						+ toidx
						+ " as ToOffset, R.Size" //$NON-NLS-1$
						+ toidx
						+ " as ToSize, " //$NON-NLS-1$
						+ "R.Step" //$NON-NLS-1$
						+ toidx
						+ " as toStep, R.Cnt" //$NON-NLS-1$
						+ toidx
						+ " as toCnt, R.Sync " //$NON-NLS-1$
						+ "from Relationships R " //$NON-NLS-1$
						+ "where R.RelID in (" + ActiveCond + ")" //$NON-NLS-1$ //$NON-NLS-2$
						+ " and R.OriginHCID" + fromidx //$NON-NLS-1$
						+ " in "; //$NON-NLS-1$
				strQueries.add("", strQuery); //$NON-NLS-1$
			}

			String s = ""; //$NON-NLS-1$
			if (ActivePortTypes.Count() > 0)
			{
				for (int i = 1; i <= ActivePortTypes.Count(); i++)
				{
					// Each type is put in front, so ticking CALL and then FILE gives "'FILE',
					// 'CALL'"; the order does not affect an IN list.
					if (!s.equals("")) //$NON-NLS-1$
						s = ", " + s; //$NON-NLS-1$
					s = "'" + ActivePortTypes.Item(i) + "'" + s; //$NON-NLS-1$ //$NON-NLS-2$
				}
				// Backward looks at IN and INOUT ports, forward at OUT and INOUT.
				strExtQueries
						.add("", //$NON-NLS-1$
								"select * from ExternalRelationships E where E.Dir in " //$NON-NLS-1$
										+ (Index == 0 ? "('IN', 'INOUT')" : "('OUT', 'INOUT')") + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
										+ "and E.Type in (" + s + ") "); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		/**
		 * Builds a WHERE tail that selects the out-ports (flag "o") of a program group. The quoted
		 * HCIDs are gathered per program name and joined, for example as " and (E.Program='P2' and
		 * E.VarHCID in ('9') or E.Program='P1' and E.VarHCID in ('4','5'))". Names appear in
		 * reverse order of first sight. Returns "" when no element is an out-port.
		 */
		private String JoinPortCond(MCollection col)
		{
			String res = ""; //$NON-NLS-1$
			MCollection ObjIDs = new MCollection();
			String IDs = ""; //$NON-NLS-1$
			MCollection ObjNames = new MCollection();
			int i;
			for (i = 2; i <= col.Count(); i++)
			{
				MCollection elems = (MCollection) col.Item(i);
				String HCID = (String) elems.Item(1);
				for (int j = 2; j <= elems.Count(); j++)
				{
					buffer = (String) elems.Item(j);
					// Element fields are skipped by count: the second field is the port flag and
					// the eighth is the program name.
					Split("\n"); // fromID //$NON-NLS-1$
					String PortFlag = Split("\n"); //$NON-NLS-1$
					Split("\n"); //$NON-NLS-1$
					Split("\n"); //$NON-NLS-1$
					Split("\n"); //$NON-NLS-1$
					Split("\n"); //$NON-NLS-1$
					Split("\n"); //$NON-NLS-1$
					String ObjName = Split("\n"); //$NON-NLS-1$
					Split("\n"); //$NON-NLS-1$
					Split("\n"); //$NON-NLS-1$
					Split("\n"); //$NON-NLS-1$
					Split("\n"); //$NON-NLS-1$

					if (PortFlag.equals("o")) //$NON-NLS-1$
					{
						if (InCollection(ObjIDs, ObjName))
						{
							IDs = (String) ObjIDs.Item(ObjName);
							ObjIDs.Remove(ObjName);
						}
						else
						{
							ObjNames.add(ObjName, ObjName);
							IDs = ""; //$NON-NLS-1$
						}

						if (IDs.indexOf("'" + HCID + "'") == -1)//$NON-NLS-1$ //$NON-NLS-2$
						{
							if (!IDs.equals("")) //$NON-NLS-1$
								IDs += ","; //$NON-NLS-1$
							IDs += "'" + HCID + "'"; //$NON-NLS-1$ //$NON-NLS-2$
						}
						ObjIDs.add(ObjName, IDs);
					}
				}
			}
			for (i = 1; i <= ObjNames.Count(); i++)
			{
				if (!res.equals("")) //$NON-NLS-1$
					res = "or " + res; //$NON-NLS-1$
				res = "E.Program='" + (String) ObjNames.Item(i) + "' and E.VarHCID in (" //$NON-NLS-1$//$NON-NLS-2$
						+ (String) ObjIDs.Item((String) ObjNames.Item(i)) + ")" //$NON-NLS-1$
						+ res;
			}
			if (!res.equals("")) //$NON-NLS-1$
				res = " and (" + res + ")"; //$NON-NLS-1$ //$NON-NLS-2$
			return res;
		}

		/**
		 * Joins the HCIDs (item 1 of each per-HCID collection, from position 2 on) as quoted
		 * values separated by sep, e.g. "'42','7'". An empty PortFlag takes every HCID; otherwise
		 * only HCIDs with at least one element carrying that flag are taken. The buffer is padded
		 * with spaces and each piece is inserted at p-1, which pushes the padding right, so the
		 * first p-1 characters hold the list.
		 */
		private String JoinCols(MCollection col, String sep, String PortFlag)
		{
			// build in a StringBuffer and substring it in the end
			StringBuffer buf = new StringBuffer();
			int LengthUnit = 10000;
			int Length = LengthUnit;
			buf.setLength(Length);
			for (int u = 0; u < Length; u++)
			{
				buf.insert(u, ' ');
			}
			int p = 1;
			boolean toadd = false;
			for (int i = 2; i <= col.Count(); i++)
			{
				toadd = PortFlag.equals(""); //$NON-NLS-1$
				if (!PortFlag.equals("")) //$NON-NLS-1$
				{
					for (int j = 2; j <= ((MCollection) col.Item(i)).Count(); j++)
					{
						String s = (String) ((MCollection) col.Item(i)).Item(j);
						buffer = s;

						Split("\n"); //$NON-NLS-1$
						String pf = Split("\n"); //$NON-NLS-1$
						if (pf.equals(PortFlag))
						{
							toadd = true;
							break;
						}
					}
				}
				if (toadd)
				{
					String s = "'" + (String) ((MCollection) col.Item(i)).Item(1) + "'"; //$NON-NLS-1$ //$NON-NLS-2$
					while (p + s.length() + sep.length() - 1 > Length)
					{
						String tmp = buf.toString();
						Length += LengthUnit;
						buf.setLength(Length);
						for (int u = 0; u < Length; u++)
						{
							buf.insert(u, ' ');
						}
						buf.insert(0, tmp);
					}
					if (p > 1)
					{
						buf.insert(p - 1, sep);
						p += sep.length();
					}
					buf.insert(p - 1, s);
					p += s.length();
				}
			}

			return buf.substring(0, p - 1);
		}

		/**
		 * Returns false only when the HCID cannot be opened. Excluded stays false, so every
		 * readable item passes the filter step in FindImpact.
		 */
		private boolean FillReportItem(String Action, RRecordset rsRes,
				HCDatabase HCDB, String HCID, int ID,
				Object xUserOptionsRoot, Object xProjectOptionsRoot)
		{
			HCObject obj = null;

			try
			{
				obj = HCDB.getHCObject(HCID);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (obj == null)
				return false;

			boolean Excluded = false;

			Excluded = false;
			boolean resFillReportItem = !Excluded;

			if (Action.equals("SubTree")) //$NON-NLS-1$
			{
			}
			else if (Action.equals("Report")) //$NON-NLS-1$
			{
			}

			obj.Close();
			return resFillReportItem;
		}

		/**
		 * Offset of an array element: the sum of stride times (1-based index - 1). Example: Step
		 * "8,2" and idx "3,4" give 8*2 + 2*3 = 22. idx needs at least as many entries as Step.
		 */
		private int ArrayElem(String Step, String idx)
		{
			int resArrayElem = 0;
			MCollection Steps = new MCollection();
			MCollection Indexes = new MCollection();
			int elemOffset = 0;
			int i = 0;

			buffer = Step;
			while (!buffer.equals("")) //$NON-NLS-1$
			{
				String s = Split(","); //$NON-NLS-1$
				if (!s.equals("")) //$NON-NLS-1$
					Steps.add("", s); //$NON-NLS-1$
			}
			buffer = idx;
			while (!buffer.equals("")) //$NON-NLS-1$
			{
				String s = Split(","); //$NON-NLS-1$
				if (!s.equals("")) //$NON-NLS-1$
					Indexes.add("", s); //$NON-NLS-1$
			}
			elemOffset = 0;
			for (i = 1; i <= Steps.Count(); i++)
				elemOffset += Integer.parseInt((String) Steps.Item(i))
						* (Integer.parseInt((String) Indexes.Item(i)) - 1);
			resArrayElem = elemOffset;
			return resArrayElem;
		}

		/**
		 * Treats each item as running from its offset to offset + size + ArrayElem(step, count),
		 * so the last array element is covered, and reports whether the two overlap. Example:
		 * 0,4,"8","3" ends at 20 and 10,2,"0","1" ends at 12; min 12 > max 10, so the result is
		 * true.
		 */
		private boolean HasIntersection(int Offset1, int Size1, String Step1,
				String Cnt1, int Offset2, int Size2, String Step2, String Cnt2)
		{
			boolean resHasIntersection = false;
			int endOffset1 = 0;
			int endOffset2 = 0;
			endOffset1 = Offset1 + Size1 + ArrayElem(Step1, Cnt1);
			endOffset2 = Offset2 + Size2 + ArrayElem(Step2, Cnt2);
			resHasIntersection = (Min(endOffset1, endOffset2) > Max(Offset1,
					Offset2));
			return resHasIntersection;
		}

		/**
		 * Expands Active as a worklist of program groups. Each round takes the first group, opens
		 * its database if the program changed, drops items FillReportItem rejects, and handles
		 * port flags per element and direction. It then queries relationship tables for all the
		 * group's HCIDs, follows out-ports to paired programs, and puts new items for the same
		 * program back in front. Expand mode stops after one round, leaving the results in Active
		 * for AddChildren. Returns false after an exception.
		 */
		private boolean FindImpact(String Action, RDatabase ReportDB,
				RRecordset rsRes, Object Progress, MCollection Active,
				String HCWSObjectID, Object xProjectOptions, Object xUserOptions)
		{
			try
			{
				boolean resFindImpact = false;

				String ObjName = ""; //$NON-NLS-1$
				String HCID = ""; //$NON-NLS-1$
				int Offset = 0;
				int Size = 0;
				String Step = ""; //$NON-NLS-1$
				String Cnt = ""; //$NON-NLS-1$
				String Context = ""; //$NON-NLS-1$
				String PortFlag = ""; // n - nothing, o - out-port, i - in-port, r - return, e - endrun //$NON-NLS-1$
				String CallStack = ""; //$NON-NLS-1$
				int Depth = 0;

				String ActiveSid = ""; //$NON-NLS-1$
				String ActiveBREFile = ""; //$NON-NLS-1$
				HCDatabase currHCDB = null;
				RDatabase DB = null;
				RRecordset rs = null;
				IntHolder newOffset = new IntHolder();
				IntHolder newSize = new IntHolder();
				IntHolder newStep = new IntHolder();
				IntHolder newCnt = new IntHolder();
				String newobjName = ""; //$NON-NLS-1$
				String newContext = ""; //$NON-NLS-1$
				String newHCID = ""; //$NON-NLS-1$
				String newDeclHCID = ""; //$NON-NLS-1$
				String newPortFlag = ""; //$NON-NLS-1$
				String newReltype = ""; //$NON-NLS-1$
				String nSid = ""; //$NON-NLS-1$
				String newCallStack = ""; //$NON-NLS-1$
				boolean toadd = false;
				String RelType = ""; //$NON-NLS-1$
				String PortHCID = ""; //$NON-NLS-1$
				String PortType = ""; //$NON-NLS-1$
				int Direction = 0;

				ActiveSid = ""; //$NON-NLS-1$
				// While there is something to expand
				while (Active.Count() != 0)
				{
					// The database and BRE source are opened again only when the first group's Sid
					// differs from the one handled last.
					if (!ActiveSid
							.equalsIgnoreCase((String) ((MCollection) Active
									.Item(1)).Item(1)))
					{
						ActiveSid = (String) ((MCollection) Active.Item(1))
								.Item(1);
						if (currHCDB != null)
							currHCDB.Free();
						if (DB != null)
							DB.Close();
						currHCDB = ObjHCDB(ActiveSid);
						ActiveBREFile = BRESource(ActiveSid);
						DB = currHCDB.getSysDatabase();
					}
					// IDs collects items found in this program for the next round; like every
					// group, item 1 is the Sid.
					MCollection IDs = new MCollection();
					IDs.add("", ActiveSid);//$NON-NLS-1$

					// Remove items rejected by the report filter
					String s = ""; //$NON-NLS-1$
					int i = 0;
					int j = 0;
					int fromID = 0;

					MCollection elems = null;

					// The loops run backward, so Remove at i or j does not shift positions still
					// to be visited.
					for (i = ((MCollection) Active.Item(ActiveSid)).Count(); i >= 2; i--)
					{
						elems = (MCollection) ((MCollection) Active.Item(ActiveSid)).Item(i);
						HCID = (String) elems.Item(1);
						for (j = elems.Count(); j >= 2; j--)
						{
							buffer = (String) elems.Item(j);
							fromID = Integer.parseInt(Split("\n")); //$NON-NLS-1$
							if (!FillReportItem(Action, rsRes, currHCDB, HCID,
									fromID, xUserOptions, xProjectOptions))
							{
								elems.Remove(j);
							}
							else
							{
								buffer = (String) elems.Item(j);
								fromID = Integer.parseInt(Split("\n")); //$NON-NLS-1$
								PortFlag = Split("\n"); //$NON-NLS-1$
								CallStack = Split("\n"); //$NON-NLS-1$
								Offset = Integer.parseInt(Split("\n")); //$NON-NLS-1$
								Size = Integer.parseInt(Split("\n")); //$NON-NLS-1$
								Step = Split("\n"); //$NON-NLS-1$
								Cnt = Split("\n"); //$NON-NLS-1$
								ObjName = Split("\n"); //$NON-NLS-1$
								Split("\n"); // DeclHCID //$NON-NLS-1$
								Depth = Integer.parseInt(Split("\n")); //$NON-NLS-1$
								Context = Split("\n"); //$NON-NLS-1$
								RelType = Split("\n"); //$NON-NLS-1$
								// Report mode drops items that reached MaxDepth; a MaxDepth of 0
								// means no limit.
								if (Action.equalsIgnoreCase("Report") && Depth == MaxDepth //$NON-NLS-1$
										&& MaxDepth != 0)
								{
									elems.Remove(j);
								}
							}
						}
						// A per-HCID collection left with only its HCID is removed; below, a group
						// left with only its Sid is removed whole.
						if (elems.Count() == 1)
							((MCollection) Active.Item(ActiveSid)).Remove(i);
					}
					if (((MCollection) Active.Item(ActiveSid)).Count() == 1)
					{
						Active.Remove(ActiveSid);

					}
					else
					{
						// Calculate Impact
						calculate: for (i = ((MCollection) Active.Item(ActiveSid))
								.Count(); i >= 2; i--)
						{
							// Per-element pass over port flags. The calculate label lets a DFBRE
							// load failure leave this whole pass.
							elems = (MCollection) ((MCollection) Active
									.Item(ActiveSid)).Item(i);
							HCID = (String) elems.Item(1);
							for (j = elems.Count(); j >= 2; j--)
							{
								buffer = (String) elems.Item(j);
								fromID = Integer.parseInt(Split("\n")); //$NON-NLS-1$

								PortFlag = Split("\n"); //$NON-NLS-1$
								CallStack = Split("\n"); //$NON-NLS-1$
								Offset = Integer.parseInt(Split("\n")); //$NON-NLS-1$
								Size = Integer.parseInt(Split("\n")); //$NON-NLS-1$
								Step = Split("\n"); //$NON-NLS-1$
								Cnt = Split("\n"); //$NON-NLS-1$
								ObjName = Split("\n"); //$NON-NLS-1$
								Split("\n"); // DeclHCID //$NON-NLS-1$
								Depth = Integer.parseInt(Split("\n")); //$NON-NLS-1$
								Context = Split("\n"); //$NON-NLS-1$
								RelType = Split("\n"); //$NON-NLS-1$
								// Both directions are tried, but ExpandParentNodeImp leaves only
								// one of them switched on.
								for (Direction = 0; Direction <= 1; Direction++)
								{
									if (ActiveDirections[Direction])
									{
										if (PortFlag.equals("o") //$NON-NLS-1$
												|| PortFlag.equals("n") //$NON-NLS-1$
												|| PortFlag.equals("i")) //$NON-NLS-1$
										{
											// An out-port becomes an in-port item for the same
											// HCID at the next depth, with relation "external". In
											// Report mode the element also continues as "i" in
											// this pass.
											if (PortFlag.equals("o")) //$NON-NLS-1$
											{
												AddImpactItem(Action, rsRes,
														ReportDB, Active, IDs,
														ActiveSid, fromID,
														ObjName, // Program Name
														ActiveSid, // Sid
														HCID, // HCObject
														"", // DeclHCID
														Offset,
														Size,
														Step,
														Cnt,
														Context,
														"i", // PortFlag
														CallStack,
														"external", //$NON-NLS-1$ // RelType
														Direction, Depth + 1);
												if (Action.equals("Report")) //$NON-NLS-1$
													PortFlag = "i"; //$NON-NLS-1$
											}
											// Use BRE.dll
											if (PortFlag.equals("n") //$NON-NLS-1$
													|| PortFlag.equals("i")) //$NON-NLS-1$
											{
												// Only context-sensitive models use DFBRE here;
												// other models rely on the table queries below.
												if (ContextSensitive(currHCDB
														.getModel()
														.getModelName()))
												{
													StringBuffer res = new StringBuffer();
													for (int idrel = 1; idrel <= ActiveBRERels
															.Count(); idrel++)
													{
														// Under ControlOnly, an item reached through a
														// control relation is expanded only with control
														// relations. An item with size 0 is not expanded.
														if ((StrLike((String) ActiveBRERels
																.Item(idrel),
																"control*") || !ControlOnly || !StrLike(
																RelType,
																"control*")) && Size != 0) //$NON-NLS-1$ //$NON-NLS-2$
														{
															// If the program's tree cannot be loaded, break
															// calculate leaves the per-element pass, and the
															// group goes on with the table queries.
															if (!LoadBRETree(
																	ActiveSid,
																	ActiveBREFile,
																	currHCDB.getModel()
																			.getModelName()))
																break calculate;
															else
															{
																// Expansion request
																// "HCID|Offset:Size:Step:Cnt[|Context]", e.g.
																// "42|0:8:0:1|-1", sent with "B" or "F" for the
																// direction and one relation name.
																String OsInfo = Offset
																		+ ":" //$NON-NLS-1$
																		+ Size
																		+ ":" //$NON-NLS-1$
																		+ Step
																		+ ":" //$NON-NLS-1$
																		+ Cnt;
																int resLength = DFBRE
																		.ExpandNode(
																				HCID
																						+ "|" //$NON-NLS-1$
																						+ OsInfo
																						+ (Context
																								.equals("") ? ""
																								: ("|" + Context)), //$NON-NLS-1$ //$NON-NLS-2$
																				Direction == 0 ? "B" //$NON-NLS-1$
																						: "F", //$NON-NLS-1$
																				(String) ActiveBRERels
																						.Item(idrel));
																// A non-zero length means a result exists; it is
																// fetched into a buffer of that length.
																if (resLength != 0)
																{
																	res
																			.setLength(resLength);
																	if (DFBRE
																			.GetExpandNodeResult(res) != 0)
																	{
																		String sres = res
																				.toString()
																				.trim();
																		// Result entries are separated by ';', each
																		// "HCID,DeclHCID|Offset:Size:Step:Cnt|contexts". For
																		// example "42,17|0:8:0:1|3:5" gives HCID 42,
																		// declaration 17, range 0,8,0,1 and contexts "3:5".
																		// The outer loop walks the entries, keeping the
																		// remainder in sres while buffer parses one entry.
																		for (buffer = sres; !sres
																				.equals(""); buffer = sres) //$NON-NLS-1$
																		{
																			// HCIDs,Offset,Size,Step,Cnt,OX
																			sres = buffer;
																			s = Split(";"); //$NON-NLS-1$
																			sres = buffer;
																			buffer = s;
																			newHCID = Split(","); //$NON-NLS-1$
																			newDeclHCID = Split("|"); //$NON-NLS-1$
																			newOffset
																					.set(Integer
																							.parseInt(Split(":"))); //$NON-NLS-1$
																			newSize
																					.set(Integer
																							.parseInt(Split(":"))); //$NON-NLS-1$
																			newStep
																					.set(Integer
																							.parseInt(Split(":"))); //$NON-NLS-1$
																			newCnt
																					.set(Integer
																							.parseInt(Split("|"))); //$NON-NLS-1$
																			newContext = buffer;
																			// Contexts are split by ',' for AutoDetect and by
																			// ':' otherwise. A separator is appended first, so
																			// the loop yields each context: "3:5" gives 3, then
																			// 5, each producing its own item.
																			String sep = (Action
																					.equals("AutoDetect")) ? "," //$NON-NLS-1$
																					: ":"; //$NON-NLS-1$
																			for (s = newContext
																					+ sep; s
																					.indexOf(sep) != -1; s = buffer)
																			{
																				// A target with a declaration takes the relation
																				// name. A constant target (declaration "0", HCID not
																				// "0") is kept only when const.init is on, under the
																				// name "const.init". Anything else is skipped.
																				toadd = false;
																				if (!newDeclHCID
																						.equals("0")) //$NON-NLS-1$
																				{
																					newReltype = (String) ActiveBRERels
																							.Item(idrel);
																					toadd = true;
																				}
																				else if (newDeclHCID
																						.equals("0") //$NON-NLS-1$
																						&& !newHCID
																								.equals("0") //$NON-NLS-1$
																						&& ActiveConstInit)
																				{
																					newReltype = "const.init"; //$NON-NLS-1$
																					toadd = true;
																				}
																				buffer = s;
																				newContext = Split(sep);
																				s = buffer;
																				toadd = toadd
																						&& CheckSelfDependences(
																								ActiveSid,
																								HCID,
																								Offset,
																								Size,
																								Step,
																								Cnt,
																								Context,
																								CallStack,
																								ActiveSid,
																								newHCID,
																								newOffset
																										.get(),
																								newSize
																										.get(),
																								Integer
																										.toString(newStep
																												.get()),
																								Integer
																										.toString(newCnt
																												.get()),
																								newContext,
																								newCallStack);
																				if (toadd)
																				{
																					// Whether the call stack is empty decides, in
																					// GetPortFlag, between "o" and the port-type flags.
																					newPortFlag = GetPortFlag(
																							newHCID,
																							currHCDB,
																							CallStack
																									.equals(""), //$NON-NLS-1$
																							PortFlag);

																					AddImpactItem(
																							Action,
																							rsRes,
																							ReportDB,
																							Active,
																							IDs,
																							ActiveSid,
																							fromID,
																							ObjName,
																							ActiveSid,
																							newHCID,
																							newDeclHCID,
																							newOffset
																									.get(),
																							newSize
																									.get(),
																							Integer
																									.toString(newStep
																											.get()),
																							Integer
																									.toString(newCnt
																											.get()),
																							newContext,
																							newPortFlag, // portcall
																							CallStack,
																							newReltype, // RelType
																							Direction,
																							Depth + 1);
																				}
																			}
																		}
																	}
																}
															}
														}
													} // list of BREs
												}
											}
										}
										else if (PortFlag.equals("r") //$NON-NLS-1$
												|| PortFlag.equals("e")) //$NON-NLS-1$
										{
											// return to the caller taken from the call stack
											if (PortFlag.equals("r")) //$NON-NLS-1$
											{
												// Return to the caller. Call stack entries are
												// "TYPE:Program.PortHCID:Context;", newest first.
												// "r" pops the top entry:
												// "CALL:PROG1.55:-1;CALLRUN:PROG0.12:-1;" gives
												// program PROG1, port 55, context -1 and the
												// remaining stack "CALLRUN:PROG0.12:-1;".
												newCallStack = CallStack;
												buffer = newCallStack;
												Split(":"); //$NON-NLS-1$
												if (!buffer.equals("")) //$NON-NLS-1$
												{
													newobjName = Split("."); //$NON-NLS-1$
													PortHCID = Split(":"); //$NON-NLS-1$
													newContext = Split(";"); //$NON-NLS-1$
												}
												newCallStack = buffer;
											}
											else if (PortFlag.equals("e")) //$NON-NLS-1$
											{
												// "e" pops entries until it finds one of type
												// CALLRUN and returns there. With the stack in the
												// example above it lands in PROG0 at port 12, with
												// an empty stack.
												newCallStack = CallStack;
												buffer = newCallStack;
												s = Split(";"); //$NON-NLS-1$
												newCallStack = buffer;
												while (!s.equals("")) //$NON-NLS-1$
												{
													buffer = s;
													String calltype = Split(":"); //$NON-NLS-1$
													if (calltype.equals("CALLRUN")) //$NON-NLS-1$
													{
														newobjName = Split("."); //$NON-NLS-1$
														PortHCID = Split(":"); //$NON-NLS-1$
														newContext = Split(";"); //$NON-NLS-1$
														s = buffer;
														break;
													}
													buffer = newCallStack;
													s = Split(";"); //$NON-NLS-1$
													newCallStack = buffer;
												}
											}
											// For each external relation of HCID, the caller's
											// ExternalRelationships row with the same program,
											// port and SeqNo is looked up. When the direction
											// matches (IN backward, OUT forward), MoveOSes maps
											// the range and an "i" item is added in the caller
											// with relation RETURN.
											if (!newobjName.equals("")) //$NON-NLS-1$
											{
												nSid = ProgramSid(newobjName);
												newPortFlag = "i"; //$NON-NLS-1$
												rs = DFO.GetVarExternalRels(HCID, DB);
												RDatabase TargetDB = null;
												HCDatabase ctx = ObjHCDB(ProgramSid(newobjName));
												TargetDB = ctx.getSysDatabase();
												while (!rs.EOF())
												{
													if (TargetDB != null)
													{
														RRecordset rsExtRel = null;
														rsExtRel = TargetDB.OpenRecordset("select * from ExternalRelationships R where Program = '" //$NON-NLS-1$
																+ newobjName + "' " //$NON-NLS-1$
																+ "and PortHCID = '" + PortHCID //$NON-NLS-1$
																+ "' " + "and SeqNo = " //$NON-NLS-1$ //$NON-NLS-2$
																+ rs.Field("SeqNo")); //$NON-NLS-1$
														if (!rsExtRel.EOF()
																&& (Direction == 0
																		&& rs.Field("dir").toString().indexOf("IN") != -1 //$NON-NLS-1$ //$NON-NLS-2$
																|| Direction == 1
																		&& rs.Field("dir").toString().indexOf("OUT") != -1)) //$NON-NLS-1$ //$NON-NLS-2$
														{
															MoveOSes("move", false, Offset, Size, //$NON-NLS-1$
																	Integer.parseInt(Step), Integer.parseInt(Cnt),
																	Integer.parseInt(rs.Field("Offset").toString()), //$NON-NLS-1$
																	Integer.parseInt(rs.Field("Size").toString()), //$NON-NLS-1$
																	Integer.parseInt(rs.Field("Step").toString()), //$NON-NLS-1$
																	Integer.parseInt(rs.Field("Cnt").toString()), //$NON-NLS-1$
																	Integer.parseInt(rsExtRel.Field("Offset").toString()), //$NON-NLS-1$
																	Integer.parseInt(rsExtRel.Field("Size").toString()), //$NON-NLS-1$
																	Integer.parseInt(rsExtRel.Field("Step").toString()), //$NON-NLS-1$
																	Integer.parseInt(rsExtRel.Field("Cnt").toString()), //$NON-NLS-1$
																	newOffset, newSize, newStep, newCnt, true);
															// Kept when the mapped range is not empty or the
															// caller side is a constant, and the step is not a
															// self dependence.
															if ((newSize.get() != 0
																	|| rsExtRel.Field("DeclHCID").equals("0")) //$NON-NLS-1$ //$NON-NLS-2$
																	&& CheckSelfDependences(ActiveSid, HCID, Offset,
																			Size, Step, Cnt, Context, CallStack, ActiveSid,
																			newHCID, newOffset.get(), newSize.get(),
																			Integer.toString(newStep.get()),
																			Integer.toString(newCnt.get()), newContext,
																			newCallStack))
															{
																AddImpactItem(Action, rsRes, ReportDB, Active, IDs,
																		ActiveSid, fromID, newobjName, nSid,
																		rsExtRel.Field("VarHCID").toString(), //$NON-NLS-1$
																		rsExtRel.Field("DeclHCID").toString(), //$NON-NLS-1$
																		newOffset.get(), newSize.get(),
																		Integer.toString(newStep.get()),
																		Integer.toString(newCnt.get()), newContext, "i", //$NON-NLS-1$
																		newCallStack, "RETURN", Direction, Depth + 1); //$NON-NLS-1$
															}
														}
														rsExtRel.Close();
													}
													rs.MoveNext();
												}
												// The caller's database and both recordsets are
												// released before the next element.
												if (ctx != null)
													ctx.Free();
												if (TargetDB != null)
													TargetDB.Close();
												if (rs != null)
													rs.Close();
												ctx = null;
												TargetDB = null;
												rs = null;
											}
										}
									}

								}
							}
						}
						// Expand it

						String strQuery = ""; //$NON-NLS-1$
						MCollection strQueries = null;
						MCollection strExtQueries = null;

						String InCond = ""; //$NON-NLS-1$
						String PortCond = ""; //$NON-NLS-1$

						// Quoted list of every HCID in the group, appended to each relationship
						// query below.
						InCond = JoinCols(
								(MCollection) Active.Item(ActiveSid), ",", "");//$NON-NLS-1$ //$NON-NLS-2$
						if (!InCond.equals("")) //$NON-NLS-1$
						{
							for (Direction = 0; Direction <= 1; Direction++)
							{

								if (ActiveDirections[Direction])
								{
									// 1 - Forward, 0 - Backward
									strQueries = new MCollection();
									strExtQueries = new MCollection();
									FillRelQueries(Direction, strQueries,
											strExtQueries, currHCDB.getModel()
													.getModelName());
									for (int idxQuery = 1; idxQuery <= strQueries
											.Count(); idxQuery++)
									{
										strQuery = (String) strQueries
												.Item(idxQuery);
										// Completes the query head from FillRelQueries, e.g. "...
										// and D.VarHCID1 in ('42','7')".
										rs = DB
												.OpenRecordset(strQuery + "(" //$NON-NLS-1$
														+ InCond + ")"); //$NON-NLS-1$
										while (rs.EOF() != true)
										{
											// Where do we go from here
											newHCID = rs.Field("tovarHCID").toString(); //$NON-NLS-1$
											newDeclHCID = rs.Field("todeclHCID").toString(); //$NON-NLS-1$
											// The row's from HCID selects which elements to carry
											// forward; each of them is expanded separately with
											// its own range.
											elems = (MCollection) ((MCollection) Active
													.Item(ActiveSid))
													.Item(rs.Field("fromvarHCID").toString()); //$NON-NLS-1$
											for (i = 2; i <= elems.Count(); i++)
											{
												buffer = (String) elems.Item(i);
												fromID = Integer
														.parseInt(Split("\n")); //$NON-NLS-1$
												PortFlag = Split("\n"); //$NON-NLS-1$
												CallStack = Split("\n"); //$NON-NLS-1$
												Offset = Integer
														.parseInt(Split("\n")); //$NON-NLS-1$
												Size = Integer
														.parseInt(Split("\n")); //$NON-NLS-1$
												Step = Split("\n"); //$NON-NLS-1$
												Cnt = Split("\n"); //$NON-NLS-1$
												ObjName = Split("\n"); //$NON-NLS-1$
												Split("\n"); // DeclHCID //$NON-NLS-1$
												Depth = Integer
														.parseInt(Split("\n")); //$NON-NLS-1$
												Context = Split("\n"); //$NON-NLS-1$
												RelType = Split("\n"); //$NON-NLS-1$

												// Only neutral and in-port items follow relations
												// inside the program; out-ports and returns are
												// handled by the port logic.
												if (PortFlag.equals("n") //$NON-NLS-1$
														|| PortFlag.equals("i")) //$NON-NLS-1$
												{
													// Take the relationship's range when the current one is unknown
													if (Offset == -1
															&& Size == -1)
													{
														// An unknown range (-1/-1, from a Multiple
														// declaration) takes the relation's from range.
														Offset = Integer
																.parseInt(rs
																		.Field("fromOffset").toString()); //$NON-NLS-1$
														Size = Integer
																.parseInt(rs
																		.Field("fromSize").toString()); //$NON-NLS-1$
													}
													toadd = false;
													newobjName = ObjName;
													newReltype = rs.Field(
															"RelType").toString(); //$NON-NLS-1$
													newContext = Context;
													// Filter our Control
													// Relations (but
													// Activate Control relations
													// from upper level)
													if (ControlOnly
															&& (StrLike(RelType,
																	"control*"))
															&& !(StrLike(
																	newReltype,
																	"control*"))) //$NON-NLS-1$ //$NON-NLS-2$
													{
														// Under ControlOnly, an element reached through
														// control does not follow a non-control relation;
														// continue skips only this element.
														continue;
													}
													else

													// Don't expand into const
													// (only initializations)
													if (newReltype
															.equals("used") //$NON-NLS-1$
															&& (rs
																	.Field("todeclHCID") //$NON-NLS-1$
																	.equals("0") || rs //$NON-NLS-1$
																	.Field(
																			"fromdeclHCID").equals("0"))) //$NON-NLS-1$ //$NON-NLS-2$
													{
														// A "used" step touching a constant becomes
														// "const.init" when that option is on. When it is
														// off, break ends the element loop for this row.
														if (!ActiveConstInit)
														{
															break;
														}
														newReltype = "const.init"; //$NON-NLS-1$
													}
													// Data relations map the current range through the
													// row's from and to ranges. sync is passed as true
													// when the row's Sync column is 0. Only a non-empty
													// result is kept.
													if (!newReltype
															.startsWith("const") && !(StrLike( //$NON-NLS-1$
															newReltype,
															"control*"))) //$NON-NLS-1$
													{
														MoveOSes(
																newReltype,
																Integer
																		.parseInt(rs
																				.Field("sync").toString()) == 0, //$NON-NLS-1$
																Offset,
																Size,
																Integer
																		.parseInt(Step),
																Integer
																		.parseInt(Cnt),
																Integer
																		.parseInt(rs
																				.Field("fromOffset").toString()), //$NON-NLS-1$
																Integer
																		.parseInt(rs
																				.Field("fromSize").toString()), //$NON-NLS-1$
																Integer
																		.parseInt(rs
																				.Field("fromStep").toString()), //$NON-NLS-1$
																Integer
																		.parseInt(rs
																				.Field("fromCnt").toString()), //$NON-NLS-1$
																Integer
																		.parseInt(rs
																				.Field("toOffset").toString()), //$NON-NLS-1$
																Integer
																		.parseInt(rs
																				.Field("toSize").toString()), //$NON-NLS-1$
																Integer
																		.parseInt(rs
																				.Field("toStep").toString()), //$NON-NLS-1$
																Integer
																		.parseInt(rs
																				.Field("toCnt").toString()), //$NON-NLS-1$
																newOffset,
																newSize,
																newStep,
																newCnt, false);
														// Если остался
														// непустой интервал
														// затронутой памяти
														toadd = newSize.get() != 0;
													}
													else
													{
														// No Var Impact
														// through these types
														// of Node (only for
														// Const!)
														if (!rs.Field(
																"fromdeclHCID").equals("0")) //$NON-NLS-1$ //$NON-NLS-2$
														{
															// Constant and control relations do not move ranges.
															// The step is taken when the from declaration
															// overlaps the current range, or when the source is
															// a constant, and the target gets the row's to range
															// unchanged.
															toadd = HasIntersection(
																	Integer
																			.parseInt(rs
																					.Field("fromOffset").toString()), //$NON-NLS-1$
																	Integer
																			.parseInt(rs
																					.Field("fromSize").toString()), //$NON-NLS-1$
																	rs.Field(
																			"fromStep").toString(), //$NON-NLS-1$
																	rs.Field(
																			"fromCnt").toString(), //$NON-NLS-1$
																	Offset,
																	Size,
																	Step, Cnt);
														}
														else
														{
															toadd = true;
														}
														if (toadd)
														{
															newOffset
																	.set(Integer
																			.parseInt(rs
																					.Field("toOffset").toString())); //$NON-NLS-1$
															newSize
																	.set(Integer
																			.parseInt(rs
																					.Field("toSize").toString())); //$NON-NLS-1$
															newStep
																	.set(Integer
																			.parseInt(rs
																					.Field("toStep").toString())); //$NON-NLS-1$
															newCnt
																	.set(Integer
																			.parseInt(rs
																					.Field("toCnt").toString())); //$NON-NLS-1$
														}
													}
													// The self-dependence check runs last, so it sees
													// the computed target range.
													toadd = toadd
															&& CheckSelfDependences(
																	ActiveSid,
																	HCID,
																	Offset,
																	Size,
																	Step,
																	Cnt,
																	Context,
																	CallStack,
																	ActiveSid,
																	newHCID,
																	newOffset
																			.get(),
																	newSize
																			.get(),
																	Integer
																			.toString(newStep
																					.get()),
																	Integer
																			.toString(newCnt
																					.get()),
																	newContext,
																	newCallStack);
													if (toadd)
													{
														// The new item keeps the call stack and gets its
														// port flag from the target's Transfer relation.
														newPortFlag = GetPortFlag(
																newHCID,
																currHCDB,
																CallStack
																		.equals(""), //$NON-NLS-1$
																PortFlag);
														AddImpactItem(
																Action,
																rsRes,
																ReportDB,
																Active,
																IDs,
																ActiveSid,
																fromID,
																ObjName,
																ActiveSid,
																newHCID,
																newDeclHCID,
																newOffset.get(),
																newSize.get(),
																Integer
																		.toString(newStep
																				.get()),
																Integer
																		.toString(newCnt
																				.get()),
																newContext,
																newPortFlag, // portcall
																CallStack,
																newReltype, // RelType
																Direction,
																Depth + 1);
													}
												}
											}
											rs.MoveNext();
										} // while rs
										if (rs != null)
										{
											rs.Close();
											rs = null;
										}
									} // Parse Queries
								}
							} // For for Forward and Backward direction
						} // Non empty SID/HCIDs Combination

						// Out-port items of the group become a filter over ExternalRelationships,
						// and DFO.FindPairedPort returns the matching ports in other programs.
						PortCond = JoinPortCond((MCollection) Active
								.Item(ActiveSid));
						if (!PortCond.equals("")) //$NON-NLS-1$
						{
							for (Direction = 0; Direction <= 1; Direction++)
							{
								if (ActiveDirections[Direction]) // 1 - Forward, 0 - Backward
								{
									strQueries = new MCollection();
									strExtQueries = new MCollection();
									FillRelQueries(Direction, strQueries,
											strExtQueries, currHCDB.getModel()
													.getModelName());
									for (int l = 1; l <= strExtQueries.Count(); l++)
									{
										strQuery = (String) strExtQueries
												.Item(l);
										rs = DB
												.OpenRecordset(strQuery
														+ PortCond);
										RCollection Rec = DFO.FindPairedPort(
												rs, Direction, false);
										if (rs != null)
										{
											rs.Close();
											rs = null;
										}
										if (Rec != null)
										{
											for (j = 1; j <= Rec.Count(); j++)
											{
												// Fields of each record are separated by '\r': an
												// unused field, from HCID and declaration, from
												// offset, size, step and count, target program,
												// relation, target HCID and declaration, an unused
												// sync field, to offset, size and step, and the rest
												// as the to count.
												s = Rec.Item(j).toString();
												buffer = s;
												Split("\r"); //$NON-NLS-1$ 
												String fromvarHCID = Split("\r"); //$NON-NLS-1$ 
												String fromdeclHCID = Split("\r"); //$NON-NLS-1$ 
												int fromOffset = Integer
														.parseInt(Split("\r")); //$NON-NLS-1$ 
												int fromSize = Integer
														.parseInt(Split("\r")); //$NON-NLS-1$ 
												String fromStep = Split("\r"); //$NON-NLS-1$ 
												String fromCnt = Split("\r"); //$NON-NLS-1$ 
												newobjName = Split("\r"); //$NON-NLS-1$ 
												newReltype = Split("\r"); //$NON-NLS-1$ 
												newHCID = Split("\r"); //$NON-NLS-1$ 
												newDeclHCID = Split("\r"); //$NON-NLS-1$ 
												Split("\r"); // sync //$NON-NLS-1$
												int toOffset = Integer
														.parseInt(Split("\r")); //$NON-NLS-1$ 
												int toSize = Integer
														.parseInt(Split("\r")); //$NON-NLS-1$ 
												String toStep = Split("\r"); //$NON-NLS-1$ 
												String toCnt = buffer;
												s = buffer;

												// The port HCID and type come from the first
												// ExternalRelationships row of the from variable in
												// this program.
												rs = DB
														.OpenRecordset("select * from ExternalRelationships where varHCID='" //$NON-NLS-1$
																+ fromvarHCID
																+ "'"); //$NON-NLS-1$
												if (!rs.EOF())
												{
													PortHCID = rs.Field(
															"PortHCID").toString(); //$NON-NLS-1$
													PortType = rs.Field("Type").toString(); //$NON-NLS-1$
												}
												if (rs != null)
													rs.Close();
												rs = null;
												// Sid of the target program; the repository object
												// is closed even if reading Sid fails.
												IRntObject objProgram = ws
														.getRepository()
														.FindObject("PROGRAM",//$NON-NLS-1$
																newobjName);
												try
												{
													nSid = objProgram.getStringAttr(
															"Sid"); //$NON-NLS-1$
												}
												finally
												{
													objProgram.Close();
												}
												elems = (MCollection) ((MCollection) Active
														.Item(ActiveSid))
														.Item(fromvarHCID);
												for (i = 2; i <= elems.Count(); i++)
												{
													buffer = (String) elems
															.Item(i);
													fromID = Integer
															.parseInt(Split("\n")); //$NON-NLS-1$
													PortFlag = Split("\n"); //$NON-NLS-1$
													CallStack = Split("\n"); //$NON-NLS-1$
													Offset = Integer
															.parseInt(Split("\n")); //$NON-NLS-1$
													Size = Integer
															.parseInt(Split("\n")); //$NON-NLS-1$
													Step = Split("\n"); //$NON-NLS-1$
													Cnt = Split("\n"); //$NON-NLS-1$
													ObjName = Split("\n"); //$NON-NLS-1$
													Split("\n"); // DeclHCID //$NON-NLS-1$
													Depth = Integer
															.parseInt(Split("\n")); //$NON-NLS-1$
													Context = Split("\n"); //$NON-NLS-1$
													Split("\n"); // RelType //$NON-NLS-1$
													if (Offset == -1
															&& Size == -1)
													{
														Offset = fromOffset;
														Size = fromSize;
													}
													// A constant source passes its to range unchanged as
													// a single element. Otherwise MoveOSes maps the
													// range as a synchronous move between programs.
													if (fromdeclHCID
															.equals("0")) //$NON-NLS-1$
													{
														newOffset.set(toOffset);
														newSize.set(toSize);
														newStep.set(0);
														newCnt.set(1);
													}
													else
													{
														MoveOSes(
																"move", true, //$NON-NLS-1$
																Offset,
																Size,
																Integer
																		.parseInt(Step),
																Integer
																		.parseInt(Cnt),
																fromOffset,
																fromSize,
																Integer
																		.parseInt(fromStep),
																Integer
																		.parseInt(fromCnt),
																toOffset,
																toSize,
																Integer
																		.parseInt(toStep),
																Integer
																		.parseInt(toCnt),
																newOffset,
																newSize,
																newStep,
																newCnt, true);
													}
													// Kept when some of the range survives or the target
													// is a constant; the context is computed in the
													// target program.
													if (newSize.get() > 0
															|| newDeclHCID.equals("0")) //$NON-NLS-1$
													{
														newPortFlag = "i"; // portcall //$NON-NLS-1$
														String nType = ws
																.getRepository()
																.Object(nSid)
																.getEntity()
																.getName();
														newContext = GetContext(
																nSid,
																BRESource(nSid),
																nType,
																newHCID);
														if (PortType.equals("CALL") || PortType.equals("CALLRUN")) //$NON-NLS-1$ //$NON-NLS-2$
														{
															// Refused when the current program already appears
															// on the call stack, which stops recursion through
															// calls. Example: PortType CALL, ObjName PROG1,
															// PortHCID 55, Context -1 and an empty stack push
															// "CALL:PROG1.55:-1;". An OUT port keeps the stack
															// unchanged.
															if (CallStack
																	.indexOf(ObjName
																			+ ".") == -1) //$NON-NLS-1$
															{
																String portdir = ""; //$NON-NLS-1$
																portdir = currHCDB
																		.getHCObject(
																				PortHCID)
																		.getAttribute(
																				"DIRECT"); //$NON-NLS-1$
																if (portdir
																		.equals("OUT")) //$NON-NLS-1$
																{
																	newCallStack = CallStack;
																}
																else
																	newCallStack = PortType
																			+ ":" //$NON-NLS-1$
																			+ ObjName
																			+ "." //$NON-NLS-1$
																			+ PortHCID
																			+ ":" //$NON-NLS-1$
																			+ Context
																			+ ";" //$NON-NLS-1$
																			+ CallStack;
																toadd = true;
															}
															else
																toadd = false;
														}
														else if (PortType.equals("INIT")) //$NON-NLS-1$
														{
															// INIT starts with an empty stack, XFER keeps the
															// current one, and any other port type clears it.
															newCallStack = ""; //$NON-NLS-1$
															toadd = true;
														}
														else if (PortType.equals("XFER")) //$NON-NLS-1$
														{
															newCallStack = CallStack;
															toadd = true;
														}
														else
														{
															newCallStack = ""; //$NON-NLS-1$
															toadd = true;
														}
														toadd = toadd
																&& CheckSelfDependences(
																		ActiveSid,
																		HCID,
																		Offset,
																		Size,
																		Step,
																		Cnt,
																		Context,
																		CallStack,
																		nSid,
																		newHCID,
																		newOffset
																				.get(),
																		newSize
																				.get(),
																		Integer
																				.toString(newStep
																						.get()),
																		Integer
																				.toString(newCnt
																						.get()),
																		newContext,
																		newCallStack);
														if (toadd)
														{
															AddImpactItem(
																	Action,
																	rsRes,
																	ReportDB,
																	Active,
																	IDs,
																	ActiveSid,
																	fromID,
																	newobjName,
																	nSid,
																	newHCID,
																	newDeclHCID,
																	newOffset
																			.get(),
																	newSize
																			.get(),
																	Integer
																			.toString(newStep
																					.get()),
																	Integer
																			.toString(newCnt
																					.get()),
																	newContext,
																	newPortFlag,
																	newCallStack,
																	newReltype,
																	Direction,
																	Depth + 1);
														}
													}
												}
											}
										}
										if (Rec != null)
											Rec.Close();
										Rec = null;
									}
								}
							}

						}
						// The processed group is replaced by IDs, placed first or alone, so the
						// same program continues in the next round without a database switch. IDs
						// holding only its Sid header is dropped.
						Active.Remove(ActiveSid);
						if (IDs.Count() > 1)
							if (Active.Count() == 0)
								Active.add(ActiveSid, IDs);
							else
								Active.add(ActiveSid, IDs, 1);

						// Left only in the Expand Mode !!!
						if (Action.equals("Expand")) //$NON-NLS-1$
						{
							// Expand mode stops after one round, so each opening of a node shows
							// one level.
							resFindImpact = true;
							break;
						}
					} // if not empty Active(ActiveSid)
				} // while Active not empty
				// Releases the last database once the worklist is empty or Expand has stopped it.
				currHCDB.Free();
				DB.Close();
				resFindImpact = true;
				return resFindImpact;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}

		private void ExpandParentNodeImp(TreeNode Node)
		{
			// forward or backward
			int Index = bDirectionForward ? 1 : 0;
			// Exactly one direction is active per expansion, taken from bDirectionForward.
			ActiveDirections[Index] = true;
			ActiveDirections[1 - Index] = false;

			String HCID = ""; //$NON-NLS-1$
			String objName = ""; //$NON-NLS-1$
			String DeclHCID = ""; //$NON-NLS-1$
			IntHolder Offset = new IntHolder();
			IntHolder Size = new IntHolder();
			IntHolder Step = new IntHolder();
			IntHolder Cnt = new IntHolder();
			String PortFlag = ""; //$NON-NLS-1$
			String CallStack = ""; //$NON-NLS-1$
			String Context;
			String val = ""; //$NON-NLS-1$
			// Tag fields after the 'v'/'c' prefix: program, HCID, declaration HCID, offset, size,
			// step, count, port flag and call stack, then the context.
			Node.Tag.substring(0, 1);
			val = Node.Tag.substring(1);
			buffer = val;
			objName = Split("\n"); //$NON-NLS-1$
			HCID = Split("\n"); //$NON-NLS-1$
			DeclHCID = Split("\n"); //$NON-NLS-1$
			Offset.set(Integer.parseInt(Split("\n"))); //$NON-NLS-1$
			Size.set(Integer.parseInt(Split("\n"))); //$NON-NLS-1$
			Step.set(Integer.parseInt(Split("\n"))); //$NON-NLS-1$
			Cnt.set(Integer.parseInt(Split("\n"))); //$NON-NLS-1$
			PortFlag = Split("\n"); //$NON-NLS-1$
			CallStack = Split("\n"); //$NON-NLS-1$
			Context = buffer;
			val = buffer;
			MCollection Active = new MCollection();

			// Seeds Active with this item. An ActiveSid of "" makes AddSidID file it in its
			// program's group. The depth is 0 for a root and 1 otherwise.
			AddImpactItem("Expand", //$NON-NLS-1$
					null, // rsRes
					null, // resDB
					Active, // Expand new Sources
					null,
					"", // ActiveSid
					-1, // ParentID
					objName, // Program Name
					ProgramSid(objName), HCID, DeclHCID, Offset.get(), Size
							.get(), new Integer(Step.get()).toString(), new Integer(Cnt.get()).toString(), Context,
					PortFlag, CallStack, Node.RelType, Index,
					((Object)((ViewContentProvider) viewer.getContentProvider()).invisibleRoot)
							.equals(Node.getParent()) ? 0 : 1);
			// One round of FindImpact; AddChildren then turns everything left in Active into
			// children of Node.
			FindImpact("Expand", //$NON-NLS-1$
					null,
					null,
					null, // Progress
					Active,
					ProgramSid(objName), null, null);
			AddChildren(Active, Node);
		}

		/**
		 * Returns null when the object cannot be opened.
		 */
		private HCObject GetHCObject(HCDatabase ctx, String HCID)
		{
			HCObject o = null;
			try
			{
				o = ctx.getHCObject(HCID);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return o;
		}

		/**
		 * Maps the part of the current range [Offset, Offset+Size) that lies in a relation's
		 * source range onto its target range; a size of -1 means unbounded. Example for move:
		 * current 4/4, source 0/10 and target 100/10 give 104/4. "used" clips to the target
		 * without shifting: current 4/4 with target 6/10 gives 6/2. Other relations return the
		 * whole target range.
		 */
		private void MoveOffsetEx(String RelID, int FromOffset, int FromSize,
				int ToOffset, int ToSize, int Offset, int Size,
				IntHolder NewOffset, IntHolder NewSize, boolean InterProgram)
		{
			int rb;
			// Fit To Left boundary
			NewOffset.set(Max(FromOffset, Offset));
			// Fit To Right boundary
			rb = RightBound(FromOffset, FromSize, Offset, Size);
			if (rb == -1)
				NewSize.set(-1);
			else
			{
				NewSize.set(rb - NewOffset.get());
				if (NewSize.get() < 0)
					NewSize.set(0);
			}
			// An empty intersection with the source returns 0/0 at once.
			if (NewSize.get() == 0)
			{
				NewOffset.set(0);
				return;
			}
			if (RelID.equalsIgnoreCase("move")) //$NON-NLS-1$
			{
				// check Offsets of to-to movements
				if (ToOffset < (Size + Offset) && ToOffset + ToSize > Offset
						&& Size != -1 && ToSize != -1 && !InterProgram)
				{
					// Within one program, a move whose target overlaps the current range gives an
					// empty result.
					NewSize.set(0);
					NewOffset.set(0);
					return;
				}
				else
				{
					// Shifts by the distance between the starts of source and target, then clips
					// to the target.
					NewOffset.set(ToOffset + NewOffset.get() - FromOffset);
					// Fit To Right boundary
					rb = RightBound(NewOffset.get(), NewSize.get(), ToOffset,
							ToSize);
					if (rb == -1)
						NewSize.set(-1);
					else
					{
						NewSize.set(rb - NewOffset.get());
						if (NewSize.get() < 0)
							NewSize.set(0);
					}
				}
			}
			else if (RelID.equalsIgnoreCase("used")) //$NON-NLS-1$
			{
				// Fit To Right boundary
				rb = RightBound(NewOffset.get(), NewSize.get(), ToOffset, ToSize);
				// Fit To Left boundary
				NewOffset.set(Max(ToOffset, NewOffset.get()));
				if (rb == -1)
					NewSize.set(-1);
				else
				{
					NewSize.set(rb - NewOffset.get());
					if (NewSize.get() < 0)
						NewSize.set(0);
				}
			}
			else
			{
				// Any other relation moves to the whole target range.
				NewOffset.set(ToOffset);
				NewSize.set(ToSize);
			}
		}

		/**
		 * Like MoveOffsetEx, but for arrays given as offset, size, step and count. Without any
		 * step it calls MoveOffsetEx and copies the target's step and count when the result is not
		 * empty. Otherwise it finds the source elements firstidx..lastidx that the current range
		 * and its repeats touch; if there are none, the result is 0/0.
		 */
		private void MoveOSes(String relname, boolean sync, int currOffset,
				int currSize, int currStep, int currCnt, int Offset1, int Size1,
				int step1, int cnt1, int offset2, int size2, int step2,
				int cnt2, IntHolder newOffset, IntHolder newSize,
				IntHolder newStep, IntHolder newCnt, boolean InterProgram)
		{
			if (currStep == 0 && step1 == 0)
			{
				MoveOffsetEx(relname, Offset1, Size1, offset2, size2, currOffset,
						currSize, newOffset, newSize, InterProgram);
				if (newSize.get() != 0)
				{
					newStep.set(step2);
					newCnt.set(cnt2);
				}
			}
			else
			{
				int firstidx;
				int lastidx;

				if (step1 == 0)
				{
					firstidx = 0;
					lastidx = 0;
				}
				else
				{
					if (currOffset < Offset1 + Size1)
					{
						firstidx = 0;
					}
					else
					{
						firstidx = (currOffset - Offset1 - Size1) / step1 + 1;
					}

					// Example: current 18/4, source elements at 0+8k of size 4, 5 elements.
					// firstidx is (18-4)/8+1 = 2; 18+4 = 22 is not a multiple of 8, so lastidx is
					// 22/8 = 2. Only element 2 (16..20) overlaps.
					int n = (currOffset + currStep * (currCnt - 1) + currSize - Offset1);
					if (n % step1 == 0)
						lastidx = Max0((currOffset + currStep * (currCnt - 1) + currSize - Offset1) / step1 - 1);
					else
						lastidx = Max0((currOffset + currStep * (currCnt - 1) + currSize - Offset1) / step1);
					// lastidx is capped at the last source element.
					if (lastidx >= cnt1)
					{
						lastidx = cnt1 - 1;
					}
				}

				if (firstidx > lastidx || firstidx >= cnt1)
				{
					newOffset.set(0);
					newSize.set(0);
				}
				else
				{
					// move, used and synchronous relations map the first overlap precisely; other
					// relations take the whole target.
					if (relname.equalsIgnoreCase("move") || //$NON-NLS-1$
							relname.equalsIgnoreCase("used") || //$NON-NLS-1$
							sync)
					{
						int i;
						int n;
						newOffset.set(-1);
						int o;

						// scan current positions

						o = Offset1 + step1 * firstidx;
						i = 0;
						n = o - currOffset - currSize;
						// Starts from the first repeat of the current range that can reach element
						// o.
						if (currStep != 0 && n > 0)
							i = n / currStep + 1;
						// A count of 0 is treated as 1.
						if (currCnt == 0)
							currCnt = 1;
						n = 0;
						while (i < currCnt)
						{
							// Only the first overlapping repeat is mapped. n counts the overlaps,
							// and more than one switches to the whole target range below.
							if (Min(currOffset + currSize + currStep * i, o + Size1) > Max(currOffset + currStep * i, o))
							{
								if (newOffset.get() == -1)
								{
									MoveOffsetEx(relname, o, Size1, offset2,
											size2, currOffset
													+ (currStep * i), currSize,
											newOffset, newSize, false);
								}
								n++;
							}
							i = i + 1;
							// Stops once the repeats go past the size of the source element.
							if (i * currStep > Size1)
								break;
						}
						if (n > 1)
						{
							newOffset.set(offset2);
							newSize.set(size2);
						}
						// Synchronous mapping shifts to the matching target element and limits the
						// count to the elements touched; otherwise the target count is kept. A
						// count of 1 drops the step.
						if (sync)
						{
							newOffset.set(newOffset.get() + step2 * firstidx);
							newCnt.set(Min(lastidx - firstidx + 1, cnt2));
						}
						else
							newCnt.set(cnt2);
						newStep.set(step2);
						if (newCnt.get() == 1)
							newStep.set(0);
					}
					else
					{
						newOffset.set(offset2);
						newSize.set(size2);
						newStep.set(step2);
						newCnt.set(cnt2);
					}
				}
			}

		}

		private int Max0(int x)
		{
			return x < 0 ? 0 : x;
		}

		/**
		 * Right edge of two ranges, where size -1 means unbounded. Both -1 give -1. One -1 gives
		 * the other's end, so (0,-1,10,5) gives 15. Otherwise the smaller end is returned.
		 */
		private int RightBound(int Offset1, int Size1, int Offset2, int Size2)
		{
			int ret = 0;
			if (Size1 == -1)
				if (Size2 == -1)
					ret = -1;
				else
					ret = Offset2 + Size2;
			else if (Size2 == -1)
				ret = Offset1 + Size1;
			else
				ret = Min(Offset1 + Size1, Offset2 + Size2);
			return ret;
		}

		/**
		 * Returns "" when the program is missing or the lookup fails; an opened repository object
		 * is closed in every case.
		 */
		public String ProgramSid(String programName)
		{
			String szProgramSid = ""; //$NON-NLS-1$
			IRntObject objProgram = null;
			try
			{
				objProgram = ws.getRepository().FindObject("PROGRAM", programName); //$NON-NLS-1$
				szProgramSid = objProgram.getStringAttr("Sid"); //$NON-NLS-1$
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (objProgram != null)
					objProgram.Close();
				objProgram = null;
			}
			return szProgramSid;
		}

		/**
		 * Adds an object record to the object info recordset unless it is
		 * already there
		 */
		private void AddObjectInfo(int pathID, String objName, String ObjType)
		{
			// USING objects are never recorded, and TRANS is stored as TRANSACTION. The lookup
			// uses the ObjNameTypeID index over name, type and path ID.
			if (ObjType.equalsIgnoreCase("USING")) //$NON-NLS-1$
				return;
			if (ObjType.equalsIgnoreCase("TRANS")) //$NON-NLS-1$
				ObjType = "TRANSACTION"; //$NON-NLS-1$
			try
			{
				rsObjectInfo.setIndex("ObjNameTypeID"); //$NON-NLS-1$
				rsObjectInfo.Seek("=", new Object[] { objName, ObjType, new Integer(pathID) }); //$NON-NLS-1$
				if (!rsObjectInfo.NoMatch())
					return;

				rsObjectInfo.AddNew();
				rsObjectInfo.setField("pathID", new Integer(pathID)); //$NON-NLS-1$
				rsObjectInfo.setField("objName", objName); //$NON-NLS-1$
				rsObjectInfo.setField("ObjType", ObjType); //$NON-NLS-1$
				rsObjectInfo.Update();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private int Min(int a, int b)
		{
			return a < b ? a : b;
		}

		private int Max(int a, int b)
		{
			return a > b ? a : b;
		}

		/**
		 * Opens the HCDatabase of the repository object with this Sid. Returns null on failure, so
		 * callers check for null or run inside a try.
		 */
		public HCDatabase ObjHCDB(String SidID)
		{
			HCDatabase curr_ctx = null;
			try
			{
				curr_ctx = HCEngine.HCOpenDatabase(ws, ws.getRepository().Object(SidID));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return curr_ctx;
		}

		/**
		 * Doubles single quotes and replaces each '|' with the text ' & Chr(124) & ', so it's|a
		 * becomes it''s' & Chr(124) & 'a. DeEscapeApostrophes reverses both steps.
		 */
		private String EscapeApostrophes(String s)
		{
			s = s.replaceAll("'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
			s = s.replace("|", "\' & Chr(124) & \'"); //$NON-NLS-1$ //$NON-NLS-2$
			return s;
		}

		private String DeEscapeApostrophes(String s)
		{
			s = s.replaceAll("''", "'"); //$NON-NLS-1$ //$NON-NLS-2$
			s = s.replace("\' & Chr(124) & \'", "|"); //$NON-NLS-1$ //$NON-NLS-2$
			return s;
		}

		/**
		 * Walks the whole subtree below StartNode, not StartNode itself, and sets NormalFont where
		 * Key (when bKey is true) or Tag equals Tag, ignoring case.
		 */
		public void SetNodesAttr(TreeNode StartNode, boolean bKey, String Tag)
		{
			TreeNode[] chnodes = StartNode.getChildren();
			if (chnodes != null)
			{
				for (int i = 0; i < chnodes.length; i++)
				{
					if (bKey)
					{
						if (chnodes[i].Key.equalsIgnoreCase(Tag))
							chnodes[i].mFont = NormalFont;
					}
					else
					{
						if (chnodes[i].Tag.equalsIgnoreCase(Tag))
							chnodes[i].mFont = NormalFont;
					}
					SetNodesAttr(chnodes[i], bKey, Tag);
				}
				return;
			}
		}

		/**
		 * Analyses hcobj from repository object sRntObjectID. A different workspace path clears
		 * the tree first. ws and my_nature are replaced, the object and its HCDatabase are opened
		 * (null on failure), and the Constructs recordset and type lists are prepared before
		 * Analyze, which needs them. Drawing is suspended during analysis, clickAction runs
		 * afterwards, and everything opened is closed.
		 */
		public void add(HCObject hcobj, String sRntObjectID, RMWNature rwnature)
				throws DataFlowViewException
		{
			RMWWorkspace tws;
			try
			{
				tws = rwnature.getRMWWorkspace();
			}
			catch (RMWWorkspaceException e)
			{
				throw new DataFlowViewException(
						RMWEclipsePlugin
								.getResourceString("DataFlowView_ImpactCalculator_add_exception") //$NON-NLS-1$
								+ e);
			}
			if (ws != null && tws != null
					&& !ws.getRmwWorkspacePath()
							.equalsIgnoreCase(tws.getRmwWorkspacePath()))
			{
				((ViewContentProvider) viewer.getContentProvider())
						.clearall();
				viewer.refresh();
			}
			ws = tws;
			my_nature = rwnature;

			IRntObject rntObject = null;
			HCDatabase ctx = null;
			try
			{
				rntObject = ws.getRepository()
						.Object(sRntObjectID);
			}
			catch (RMWWorkspaceException e)
			{
				throw new DataFlowViewException(
						RMWEclipsePlugin
								.getResourceString("DataFlowView_ImpactCalculator_add_exception") //$NON-NLS-1$
								+ e);
			}
			catch (RepositoryException e)
			{
				throw new DataFlowViewException(
						RMWEclipsePlugin
								.getResourceString("DataFlowView_ImpactCalculator_add_exception") //$NON-NLS-1$
								+ e);
			}

			try
			{
				ctx = HCEngine.HCOpenDatabase(ws, rntObject);
			}
			catch (Exception e)
			{
				ctx = null;
			}
			RRecordset rsConstructs = InitConstructsRecordset(ctx);
			inithypercodeobjects(ctx);
			viewer.getTree().setRedraw(false);
			Analyze(ctx, rsConstructs, hcobj, rntObject);
			viewer.getTree().setRedraw(true);
			clickAction.run();

			try
			{
				if (rsConstructs != null)
					rsConstructs.Close();
				if (rntObject != null)
					rntObject.Close();
				if (ctx != null)
					ctx.Free();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			rsConstructs = null;
			rntObject = null;
			ctx = null;
		}

		/**
		 * Constructs is indexed by ID, so GetOS can Seek by HCID. Returns null when opening fails.
		 */
		private RRecordset InitConstructsRecordset(HCDatabase ctx)
		{
			RRecordset res = null;
			try
			{
				res = ctx.OpenRecordset("Constructs"); //$NON-NLS-1$
				res.setIndex("ID"); //$NON-NLS-1$
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return res;
		}

		/**
		 * Must run before Analyze: VarTypes and ConstructTypes steer its branches, and DFO needs
		 * the project database, which is opened at
		 * <workspace>/Projects/<project>/DATAFLOW/<project>.mdb.
		 */
		private void inithypercodeobjects(HCDatabase ctx)
		{
			try
			{
				HCWSByteSize = Integer.parseInt(ctx.GetSetting("ByteSize", "9")); //$NON-NLS-1$ //$NON-NLS-2$
				ConstructTypes = InheritedTypes("DECL", ctx.getModel()); //$NON-NLS-1$
				VarTypes = InheritedTypes("VAR", ctx.getModel()); //$NON-NLS-1$

				String prjName = ""; //$NON-NLS-1$
				prjName = ws.GetRescueName(new Integer(7));

				String DBName = ""; //$NON-NLS-1$
				DBName = ws.getRmwWorkspacePath() + File.separator + "Projects" + File.separator + prjName //$NON-NLS-1$
						+ File.separator + "DATAFLOW" + File.separator + prjName + ".mdb"; //$NON-NLS-1$ //$NON-NLS-2$
				DFO.OpenProjectDatabase(DBName);
				DFO.SetProjectID(ws.GetRescueName(new Integer(15)));
				DFO.SetWorkDir(ws.getRmwWorkspacePath());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Returns the text before the first sep and keeps the rest in buffer; when sep is absent
		 * it returns everything and empties buffer. Example: with buffer "a\nb\nc", three calls
		 * give a, b and c, and later calls give "". A null sep means ";".
		 */
		private String Split(String sep)
		{
			int p = buffer.indexOf(sep == null ? ";" : sep); //$NON-NLS-1$
			String res;
			if (p != -1)
			{
				res = buffer.substring(0, p);
				buffer = buffer.substring(p
						+ (sep == null ? 1 : sep.length()));
			}
			else
			{
				res = buffer;
				buffer = ""; //$NON-NLS-1$
			}
			return res;
		}

		/**
		 * Lists entName and every entity that inherits from it, depth-first, e.g. "VAR|A|B".
		 * pending is a '|'-separated worklist: each entity's inheriting entities (right-side
		 * inheritance ends) are appended to types and pushed to the front of pending. An unknown
		 * entName gives "".
		 */
		private String InheritedTypes(String entName, HCModel Model)
		{
			String types = ""; //$NON-NLS-1$
			HCEntity e = null;
			try
			{
				e = Model.getEntity(entName);
				if (e == null)
					return ""; //$NON-NLS-1$
				types = e.getName();
				String pending = e.getName();
				String s;
				do
				{
					s = pending;
					buffer = s;
					e = Model.getEntity(Split("|")); //$NON-NLS-1$
					pending = buffer;

					RCollection rcol = e.getInheritance();
					HCRelEnd re = null;
					for (int i = 0; i < rcol.Count(); i++)
					{
						re = (HCRelEnd) rcol.Item(i);
						if (re.getSide() == HCRelEndSide.HC_RES_RIGHT)
						{
							types += "|" + re.getSpouse().getEntity().getName(); //$NON-NLS-1$
							pending = re.getSpouse().getEntity().getName() + "|" //$NON-NLS-1$
									+ pending;
						}
						if (re != null)
							re.Close();
						re = null;
					}
					if (rcol != null)
						rcol.Close();
					if (e != null)
						e.Close();
					rcol = null;
					e = null;
				}
				while (!pending.equalsIgnoreCase("")); //$NON-NLS-1$
				return types;
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			}
			return types;
		}

		/**
		 * Reads the layout of HCID from Constructs. No match gives 0/0 and leaves step and count
		 * as they were. Multiple "Y" gives -1/-1, an unknown range that later steps treat as
		 * unbounded or replace with a relation's range. Otherwise all four fields are read.
		 */
		private void GetOS(HCObject objVar, String HCID,
				RRecordset rsConstructs, IntHolder Offset, IntHolder Size,
				IntHolder Step, IntHolder Cnt)
		{
			try
			{
				rsConstructs.Seek("=", HCID); //$NON-NLS-1$
				if (rsConstructs.NoMatch())
				{
					Size.set(0);
					Offset.set(0);
				}
				else if (rsConstructs.Field("Multiple").toString() //$NON-NLS-1$
						.equalsIgnoreCase("Y")) //$NON-NLS-1$
				{
					Size.set(-1);
					Offset.set(-1);
				}
				else
				{
					Size.set(Integer.parseInt(rsConstructs.Field("Size").toString())); //$NON-NLS-1$
					Offset.set(Integer.parseInt(rsConstructs.Field("Offset").toString())); //$NON-NLS-1$
					Step.set(Integer.parseInt(rsConstructs.Field("Step").toString())); //$NON-NLS-1$
					Cnt.set(Integer.parseInt(rsConstructs.Field("Cnt").toString())); //$NON-NLS-1$
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Same lookup as GetOS, without step and count.
		 */
		private void GetOffsetSize(String HCID,
				RRecordset rsConstructs, IntHolder Offset, IntHolder Size)
		{
			try
			{
				rsConstructs.Seek("=", HCID); //$NON-NLS-1$
				if (rsConstructs.NoMatch())
				{
					Size.set(0);
					Offset.set(0);
				}
				else if (rsConstructs.Field("Multiple").toString() //$NON-NLS-1$
						.equalsIgnoreCase("Y")) //$NON-NLS-1$
				{
					Size.set(-1);
					Offset.set(-1);
				}
				else
				{
					Size.set(Integer.parseInt(rsConstructs.Field("Size").toString())); //$NON-NLS-1$
					Offset.set(Integer.parseInt(rsConstructs.Field("Offset").toString())); //$NON-NLS-1$
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Nearest ancestor with the same Tag, which means the expansion has come back to an item
		 * already on this path.
		 */
		private TreeNode ParentSynonym(TreeNode N)
		{
			for (TreeNode p = N.getParent(); p != null; p = p.getParent())
			{
				if (p.Tag.equals(N.Tag))
					return p;
			}
			return null;
		}

		/**
		 * Styles a new node and decides whether it can expand. The first node for Key stores it as
		 * its Key and starts bold, meaning not yet expanded; a copy takes the first node's font.
		 * Excluded items turn red and get no placeholder. A node repeating an ancestor turns grey
		 * with no placeholder, which stops cycles. Others get "Expanding..." if they are the first
		 * copy or the earlier copy has children.
		 */
		private void InitNode(TreeNode NodeNew, String Key, boolean Excluded)
		{
			TreeNode nodeOld = null;
			nodeOld = ((ViewContentProvider) viewer.getContentProvider())
					.GetNodeByKey(
							((ViewContentProvider) viewer.getContentProvider()).invisibleRoot,
							Key);
			if (Excluded)
			{
				NodeNew.mFont = null;
				NodeNew.mColor = new Color(null, 255, 0, 0);
				NodeNew.Tag = Key;
				if (nodeOld == null || nodeOld.equals(NodeNew))
					NodeNew.Key = Key;
			}
			else
			{
				if (nodeOld == null || nodeOld.equals(NodeNew))
				{
					NodeNew.Key = Key;
					NodeNew.mFont = BoldFont;
				}
				else
				{
					NodeNew.mColor = null;
					NodeNew.mFont = nodeOld.mFont;
				}
				NodeNew.Tag = Key;
				if (ParentSynonym(NodeNew) != null) // Exclude recurse found
					// hcid!
					NodeNew.mColor = new Color(null, 100, 100, 100);
				else
				{
					boolean e;
					if (nodeOld == null || nodeOld.equals(NodeNew))
						e = true; // old node or new node (NodeOld = NodeNew)
					else
						e = nodeOld.hasChildren();
					if (e)
						((ViewContentProvider) viewer.getContentProvider()).Add(
								NodeNew, "Expanding..."); //$NON-NLS-1$
				}
			}
		}

		/**
		 * True when Caption matches, through StrLike, any ticked pattern in the filter preference
		 * ("pattern=true|..."); e.g. "TMP*=true" excludes TMP-COUNT. Refills buffer.
		 */
		private boolean Exclude(String Caption)
		{
			IPreferenceStore ips = PreferenceConstants.getPreferenceStore();
			String varname, varcheck, strFilterRes = ""; //$NON-NLS-1$
			String strFilter = ips
					.getString("HyperCode_Impact_Filter"); //$NON-NLS-1$
			buffer = strFilter;
			while ((strFilterRes = Split("|")) != "") //$NON-NLS-1$ //$NON-NLS-2$
			{
				varname = ""; //$NON-NLS-1$
				varcheck = ""; //$NON-NLS-1$
				int p = strFilterRes.indexOf("="); //$NON-NLS-1$
				varname = strFilterRes.substring(0, p);
				varcheck = strFilterRes.substring(p + 1);
				if (varcheck.equalsIgnoreCase("true") && StrLike(Caption, varname)) //$NON-NLS-1$
					return true;
			}
			return false;
		}

		/**
		 * Walks up from hcobj itself to the nearest PROGRAM and returns its Name attribute, or ""
		 * if there is none.
		 */
		private String GetProgramName(HCObject hcobj)
		{
			String res = ""; //$NON-NLS-1$
			HCObject obj = hcobj;
			try
			{
				while (obj != null)
				{
					if (obj.getEntityName().equalsIgnoreCase("PROGRAM")) //$NON-NLS-1$
					{
						res = obj.getAttribute("Name"); //$NON-NLS-1$
						break;
					}
					obj = obj.getParent();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return res;
		}

	}
}
