/*
 * Shows each workspace project that has an RMWNature as a branch of an Eclipse tree, with
 * repository contents below it. ViewContentProvider builds an invisible root whose children are
 * TreeNode wrappers around repository browser nodes. Each TreeNode builds its children on demand,
 * switching the global RntEngine to its own repository before reading and calling resetRepository
 * afterwards when it made the switch. RefreshContents rebuilds all projects or only changed ones,
 * recording expanded and selected nodes as name paths and restoring them afterwards. NodesHash
 * maps files to legacy-object nodes so the view can follow the active editor, and three XML
 * documents loaded in the constructor drive extra relation branches, the properties dialog and the
 * predefined searches in the context menu.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.hypercode.HCEngine;
import com.garvero.cedarbridge.hypercode.HCModel;
import com.garvero.cedarbridge.options.RMWGlobalOptions;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.RntEngine;
import com.garvero.cedarbridge.repository.erd.ERDEntity;
import com.garvero.cedarbridge.repository.erd.ERDModel;
import com.garvero.cedarbridge.repository.erd.ERDRelEnd;
import com.garvero.cedarbridge.repository.erd.ERDRelation;
import com.garvero.cedarbridge.util.RCommonServ;
import com.garvero.eclipse.PreferenceConstants;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.RMWExtensionManager;
import com.garvero.eclipse.browser.IRepositoryBrowserNode;
import com.garvero.eclipse.browser.RepositoryBrowserAbstractObjectNode;
import com.garvero.eclipse.browser.RepositoryBrowserContentProvider;
import com.garvero.eclipse.browser.RepositoryBrowserEntityNode;
import com.garvero.eclipse.browser.RepositoryBrowserException;
import com.garvero.eclipse.browser.RepositoryBrowserNode;
import com.garvero.eclipse.browser.RepositoryBrowserObjectNode;
import com.garvero.eclipse.browser.RepositoryBrowserProjectObjectNode;
import com.garvero.eclipse.browser.RepositoryBrowserRelationNode;
import com.garvero.eclipse.browser.RepositoryBrowserResourceNode;
import com.garvero.eclipse.browser.RepositoryBrowserStringNode;
import com.garvero.eclipse.frontend.search.ClipperSearchQuery;
import com.garvero.eclipse.frontend.search.SearchQueryData;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.IRMWElement;
import com.garvero.eclipse.model.IRMWElementChangedListener;
import com.garvero.eclipse.model.RMWElementChangedEvent;
import com.garvero.eclipse.model.RMWModel;
import com.garvero.eclipse.model.RMWSystemFile;
import com.garvero.eclipse.nature.RMWNature;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ListSelectionDialog;
import org.eclipse.ui.part.DrillDownAdapter;
import org.eclipse.ui.part.ViewPart;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class provides the Repository View of the workbench.
 */
public class RepositoryView extends ViewPart {
	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "com.garvero.eclipse.frontend.views.RepositoryView";
	
	/**
	 * Pairs a browser content provider with the RMWNature it serves.
	 * ViewContentProvider.initialize skips any provider that is not of this type, and
	 * TreeNode.getContentProvider, the refresh code and getResource cast to it, so every provider
	 * given to the viewer must be one of these.
	 */
	public class RMWEclipseRepositoryBrowserContentProvider extends RepositoryBrowserContentProvider{
		private RMWNature rmwnature;

		/**
		 * @return Returns the rmwnature.
		 */
		public RMWNature getRmwnature() {
			return rmwnature;
		}
	
		/**
		 * The name becomes the branch label; buildContents and RefreshContents pass "projectName -
		 * workspaceName", and the refresh code later matches old branches by that label.
		 */
		public RMWEclipseRepositoryBrowserContentProvider(String _name, RMWNature _rmwnature) {
			super(_name);
			rmwnature = _rmwnature;
		}
			
	}
	
	/**
	 * Viewer element wrapping one IRepositoryBrowserNode. It holds the resolved source path, a
	 * type flag (legacy, generated or additional relation) and a child list that is built on
	 * demand; no children are ever produced while expand is false, so such a node always shows as
	 * a leaf.
	 */
	public class TreeNode implements IRMWElement {
		/**
		 * The node is a nonGenerated object --- legacy object.
		 */
		public static final short LEGACY_OBJECT =      0;
		/**
		 * The node is a Generated object.
		 */
		public static final short GENERATED_OBJECT =   1;
		/**
		 * The node is an additional, non-managed relation.
		 */
		public static final short ADDITIONAL_RELATION = 2;
		
		
		/**
		 * Set to null on a node's old children when updateNodesChildren rebuilds, so those
		 * detached TreeNodes no longer resolve a content provider, nature or resource.
		 */
		private IRepositoryBrowserNode node = null;
		/**
		 * Returns maintained IRepositoryBrowserNode.
		 */
		public IRepositoryBrowserNode getNode() {
			return node;
		}
		/**
		 * Display text from the browser node; for synthesized relation nodes it is overwritten
		 * with the relation description from the options document.
		 */
		String name = null;
		/**
		 * Either a project-relative path, a path prefixed with "?" that getResource turns into an
		 * RMWSystemFile, a resource location for file resources, or null when nothing usable was
		 * found.
		 */
		String source = null;
		String objectID = null;
		/**
		 * The type of the node: legacy, generated, additional relation.
		 */
		short type;	
		
		/**
		 * When false, getChildren returns null and hasChildren returns false regardless of what
		 * the browser node holds.
		 */
		boolean expand;
		
		//Internal Model name, maintained for this object (LEGACY_OBJECT)
		String hcModelName=null;
		/**
		 * Read from the HCID attribute of a generated node; the label provider shows the missing
		 * overlay on a generated ProgramEntry node when this is null or empty.
		 */
		String hcId= null;
		
		/**
		 * Maps an attribute name to a HashMap with "Description", optional "Kind" and, after
		 * setProperties, "Value"; the extra keys "Entity" and "Description" feed the properties
		 * dialog title, icon and text box.
		 */
		HashMap properties = null;
		
		private TreeNode parent;
		private ArrayList children;
		
		public void setParent(TreeNode parent) {
			this.parent = parent;
		}
		public TreeNode getParent() {
			return parent;
		}
		/**
		 * Builds children on first request only for entity, relation and resource nodes; object
		 * nodes build theirs in the constructor or through updateNodesChildren. Returns a fresh
		 * array each call, or null when there are no children, which
		 * ViewContentProvider.getChildren turns into an empty array.
		 */
		public TreeNode[] getChildren() {
			if(!expand)
				return null;
			
			if (children == null && ((node instanceof RepositoryBrowserEntityNode) ||
				(node instanceof RepositoryBrowserRelationNode) ||
				(node instanceof RepositoryBrowserResourceNode))) 
			{
				try {
					RntEngine re = RntEngine.getRntEngine();
					Repository rep = getContentProvider().getValidRepository();
					boolean resetRepository = false;
					// RntEngine keeps one current repository for all readers, so reads through the
					// browser nodes go to whichever is current; this switches to the node's
					// repository and calls resetRepository only when this method made the switch.
					if (rep!=null && !re.isCurrentRepository(rep)) {
						re.setRepository(rep);						
						resetRepository = true;
					}
					expand();
					if (resetRepository) {
						re.resetRepository();
					}
						
				} catch (RepositoryException e) {
					RMWEclipsePlugin.log(e);
				} catch (RepositoryBrowserException e) {
					RMWEclipsePlugin.log(e);
				}	
			}
			return (children != null)?
					(TreeNode[]) children.toArray(new TreeNode[children.size()])
					: null;
		}
		/**
		 * Answers without building anything: entity and relation nodes always report children,
		 * even if building them would yield none, and so do folder resources; other nodes report
		 * children only once their list is non-empty.
		 */
		public boolean hasChildren() {
						
			if(!expand)
				return false;
			
			if(children != null && children.size() > 0)
				return true;

			if ((node instanceof RepositoryBrowserEntityNode) || (node instanceof RepositoryBrowserRelationNode)) {
				return true;
			}
			// resource type 2 is a folder
			if (node instanceof RepositoryBrowserResourceNode &&
				((RepositoryBrowserResourceNode) node).getType() == RepositoryBrowserResourceNode.FOLDER) 
			{
				return true;
			}
			return false;
		}
		/**
		 * Adds a child after two filters. A project object child is dropped unless its project
		 * name equals the nature's rmw project name, and under a project object node an entity
		 * child is dropped unless its entity name is in filterSelection, so filter changes only
		 * apply to nodes built later. If a check throws, the error is logged and the child is
		 * still added.
		 */
		private void addChild(TreeNode child) {
			if (child != null) {
				// only if we are in project context - we add its RMWNature children
				try {
					if (child.getNode()instanceof RepositoryBrowserProjectObjectNode) {
						if (!((RepositoryBrowserProjectObjectNode)child.getNode()).getProjectName().equals(child.getRMWNature().getrmwProjectName()))
							return;
					}
					
					if (getNode()instanceof RepositoryBrowserProjectObjectNode ) {
						if (child.getNode() instanceof RepositoryBrowserEntityNode && 
						!filterSelection.contains(((RepositoryBrowserEntityNode)child.getNode()).getEntity().getName()) )
								return;
					}
				} catch (LegacyException e) {
					RMWEclipsePlugin.log(e);
				}
				
				if (children == null) {
					children = new ArrayList();
				}
				children.add(child);
				child.setParent(this);
				
				try {
					// Registers the child's file in NodesHash when it is a legacy object either
					// directly under the entity node of the same entity name or anywhere under a
					// resource node. setSelectionFromEditor relies on these entries; a second node
					// for the same file replaces the first.
					if (child.type == LEGACY_OBJECT && ((child.getNode() instanceof RepositoryBrowserAbstractObjectNode &&
						getNode() instanceof RepositoryBrowserEntityNode &&
						((RepositoryBrowserEntityNode) getNode()).getEntity().getName().equals(
						((RepositoryBrowserAbstractObjectNode)child.getNode()).getEntity().getName())) // the class bewtween the child and it's parent
						|| 
						child.getNode() instanceof RepositoryBrowserAbstractObjectNode && getNode() instanceof RepositoryBrowserResourceNode)) 
					{
						Object prj = child.getRMWNature().getProject();
						IProjectInfoProvider provider = child.getRMWNature().getProvider();
						getNodesHash().putNodeByFile(child, provider.getFile(prj, child.source));
					}
				} catch (LegacyException e) {
					RMWEclipsePlugin.log(e);
				}
			}
			
		}

		
		/**
		 * Expects a non-null child list. Dropping the list when it empties makes getChildren
		 * return null again, or rebuild from the repository for entity, relation and resource
		 * nodes.
		 */
		private void removeChild(TreeNode child) {
			
			if(child != null) {
				
				children.remove(child);
				if(children.size() == 0) {
					children = null;
				}
				child.setParent(null);
			}
			
		}
	
		/**
		 * Shorthand for an expanding node; object nodes built this way load their children
		 * immediately.
		 */
		public TreeNode(IRepositoryBrowserNode _node) {
			this(_node, true);
		}
			
		/**
		 * Builds children first for expanding object nodes, then resolves name, object id, type
		 * and source. The type field stays LEGACY_OBJECT (zero) for every node that is not an
		 * object node, which matters in addChild and the label provider.
		 */
		public TreeNode(IRepositoryBrowserNode _node, boolean _expand) {
			
			node = _node;
			expand = _expand;
			
			if (node instanceof RepositoryBrowserAbstractObjectNode && expand){
				updateNodesChildren();
			}
				try {
					name = (node != null)? node.getName() : null;
				
					boolean resetRepository = false;
					//Try to define rmw project
					Object project = null;
					// A failing nature lookup is ignored; project then stays null, and the final
					// step below turns any source into null.
					try {
						project = getRMWNature().getProject();
						
					} catch (Exception e) {
					}
										
					if (node != null) {
						if (node instanceof RepositoryBrowserResourceNode) {
							RepositoryBrowserResourceNode rbn = ((RepositoryBrowserResourceNode) node);
							// resource type 3 is a file
							if (rbn.getType() == RepositoryBrowserResourceNode.FILE) {
								source = rbn.getLocation();
							}
						} else if (node instanceof RepositoryBrowserObjectNode) {
							RntEngine re;
							// Object nodes read their repository through the engine, so the same
							// switch-and-reset pattern as getChildren applies for the rest of this
							// branch.
							objectID = ((RepositoryBrowserAbstractObjectNode)node).getObjectID();
							re = RntEngine.getRntEngine();
							Repository rep= getContentProvider().getValidRepository();
							if (!re.isCurrentRepository(rep)) {
								re.setRepository(rep);
								resetRepository = true;
							}	
							IRntObject legacyObj = null;
							
							try {	
							// getEntityFlag returns the bit for the LEGACY flag; a non-zero AND
							// with the entity's own flags marks the object as legacy.
							if ((rep.getERDModel().getEntityFlag("LEGACY")&
								((RepositoryBrowserAbstractObjectNode)node).getEntity().getFlags())!= 0 ) 
							{    // Legacy Object
									// A legacy object prefers OriginalSource; when that is empty
									// it falls back to Source with a "?" prefix. For example
									// OriginalSource "" and Source "lib/a.prg" give "?lib/a.prg",
									// and when both are empty source stays "" and is turned into
									// null below.
									source =((RepositoryBrowserObjectNode)node).getStringAttr("OriginalSource");
									if (source.equals("")) {
											 source = ((RepositoryBrowserObjectNode)node).getStringAttr("Source");
											if (!source.equals("")) {
												source = new StringBuffer("?").append(source).toString();
										     }
									}
									type = LEGACY_OBJECT;
									hcModelName = ((RepositoryBrowserAbstractObjectNode)node).getEntity().getName();
								} else{      //Generated Object
									  // A generated object points to its legacy object: the object
									  // found by entity name and Name carries a Sid, and the
									  // object opened by that Sid supplies source, hcModelName and
									  // the same "?" fallback. With no Sid, or no object, source
									  // stays null.
									  type = GENERATED_OBJECT;
										//Retrieve Legacy oject			   
					 				IRntObject o = null;
									o = rep.FindObject(((RepositoryBrowserAbstractObjectNode)node).getEntity().getName(),
									 ((RepositoryBrowserAbstractObjectNode)node).getStringAttr("Name")
													);
									String SID=null;
									if (o!=null) {
										SID= o.getStringAttr("Sid");
									}
									if (SID!=null && !SID.equals("") ) {
										legacyObj= rep.Object(SID);
									}
									
									if (legacyObj!=null )  {   
										try {
										source = legacyObj.getStringAttr("OriginalSource");
										if (source.equals("")) {
											 source = legacyObj.getStringAttr("Source");
											if (!source.equals("")) {
												source = new StringBuffer("?").append(source).toString();
											}
										}
										hcModelName = legacyObj.getEntity().getName();
										hcId= ((RepositoryBrowserAbstractObjectNode)node).getStringAttr("HCID");
										} finally {
											legacyObj.Close();
										}
									}
									if (o!=null) {
										o.Close();
									}
								}
							 } catch (LegacyException e) {
								RMWEclipsePlugin.log(e);
							 }
	
							if (resetRepository) {
								re.resetRepository();
							}
						}
					}
					// Normalizes the source: empty or missing values, or no project, give null;
					// resource locations and "?" paths are kept; every other value is made
					// relative to the project through RMWUtil.getRelativePath.
					if(source == null || source.equals("") || project == null) {
						source = null;
					} else if (!(node instanceof RepositoryBrowserResourceNode) && !source.startsWith("?")){
						
		 				source = RMWUtil.getRelativePath(project, source);		
					}
								
				} catch (LegacyException e) {
					RMWEclipsePlugin.log(e);
				}
			
		}
		
		
		/**
		 * Rebuilds the child list from the browser node. Synthesized relation nodes are skipped
		 * because their children are added by the parent and could not be rebuilt here. Old
		 * children lose their browser node first, and when expand is false the node is left with
		 * no children at all.
		 */
		public void updateNodesChildren() {
			if(node == null || type == ADDITIONAL_RELATION) {
				return;
			}
			if(children != null){
				for (int i = 0; i < children.size(); i++) {
					TreeNode tn = (TreeNode) children.get(i);
					tn.node = null;
				}
				children = null;
			}
			IRepositoryBrowserNode nodechildren[] = null;
			if(!expand)
				return;
			try {
				nodechildren = node.getChildren();
			
				// An object node with no browser children may get an extra relation branch defined
				// by an AddLeftRelated entry for its entity in repositoryOptionsDoc.
				if (nodechildren == null || nodechildren.length == 0) {
					/**
					 * Build Left Synthesized Tree !
					 */
					if(node instanceof RepositoryBrowserObjectNode) {
						String entityName = ((RepositoryBrowserObjectNode)node).getEntity().getName();
						Query q = null;

						try {
							// The XPath result is cached in view fields keyed by entity name,
							// shared by every TreeNode of this view, so consecutive nodes of the
							// same entity skip the lookup; a null xOptionsDocNode is cached too
							// and means the entity has no extra branch.
							if (xOptionsDocEntityName == null || !xOptionsDocEntityName.equals(entityName) ) {
								xOptionsDocEntityName= entityName;
								// Read required DOM branch to process
								// "//ENTITY[@Name='"+entityName+"']/AddLeftRelated" - to get Relation to build
								xOptionsDocNode = XPathAPI.selectSingleNode(repositoryOptionsDoc,new StringBuffer("//ENTITY[@Name='").append(entityName).append("']/AddLeftRelated").toString() );	
								if (xOptionsDocNode!=null) {
								    //read attributes
									xOptionsDocName = XPathAPI.selectSingleNode(xOptionsDocNode, "ENTITY").getAttributes().getNamedItem("Name").getNodeValue();
									xOptionsDocRelName = XPathAPI.selectSingleNode(xOptionsDocNode, "RELEND").getAttributes().getNamedItem("Name").getNodeValue();
									xOptionsDocRelDesc = XPathAPI.selectSingleNode(xOptionsDocNode, "RELEND").getAttributes().getNamedItem("Description").getNodeValue();
									// Boolean.valueOf gives true only for "true" in any letter
									// case; any other Value leaves the added items collapsed.
									xOptionsDocExpand =  Boolean.valueOf(XPathAPI.selectSingleNode(xOptionsDocNode, "EXPAND").getAttributes().getNamedItem("Value").getNodeValue()).booleanValue();
									
								}
							}
							
							if (xOptionsDocNode!=null) {// Retrieve the additional Tree
								RntEngine re ;
								Repository rep = getContentProvider().getValidRepository();
								
								// Switch to correct Repository
								re = RntEngine.getRntEngine();
								boolean resetRepository = false;
								if (!re.isCurrentRepository(rep)) {
									re.setRepository(rep);
									resetRepository = true;
								}
								try {
								IRntObject o = rep.Object(((RepositoryBrowserObjectNode)node).getObjectID());
								try {
								// project this Node belongs to
								String projectID=	((RepositoryBrowserObjectNode)node).getProjectObjectID();
								// PrepareRelated is limited to the node's project; the loop below
								// walks the query rows until EOF.
								q =o.PrepareRelated(xOptionsDocRelName,projectID);
								
								if (q!=null) {
									TreeNode newRelNode = null; //create relation
									while (!q.EOF()) {
										IRntObject obj = q.getObject();
										ERDRelEnd relend = q.getRelEnd();
										// Rows of other relations are ignored. The relation node
										// is created once, on the first matching row, labelled
										// with the option's description and marked
										// ADDITIONAL_RELATION so its own updateNodesChildren
										// leaves the hand-added items alone.
										if (relend.getName().equalsIgnoreCase(xOptionsDocRelName)) {
											if (newRelNode==null) {
												newRelNode = new TreeNode(new RepositoryBrowserRelationNode(getContentProvider(), o.getObjectID(),relend.getRelation(),projectID));
												newRelNode.getNode().setParent(node);
												newRelNode.name = xOptionsDocRelDesc;
                                                addChild(newRelNode);
                                                newRelNode.setParent(this);
												newRelNode.type = ADDITIONAL_RELATION;  										
											}
                                             // create object if relation found
											TreeNode newItemNode = new TreeNode(new RepositoryBrowserObjectNode(getContentProvider(), obj.getObjectID(),projectID ), false); // No Expansion
												newItemNode.getNode().setParent(newRelNode.getNode());
												newItemNode.expand = xOptionsDocExpand;				
												newRelNode.addChild(newItemNode);
												newItemNode.setParent(newRelNode);
											
										}
										// The cursor moves before the current row's object and
										// relation end are closed.
										q.MoveNext();
										obj.Close();
										relend.Close();
	                                }
									q.Close();
								}
								} finally {
									o.Close();
								}
								} finally {
								if (resetRepository) {
									re.resetRepository();
								}
								}
							}
						} catch (Exception e) {
							RMWEclipsePlugin.log(e);
						} 
						
						//end of added nodes build
					}
				}
				else {
					// Normal case: one TreeNode per browser child, each passing through addChild's
					// filters and file registration.
					for(int i = 0; i < nodechildren.length; i++) {
						addChild(new TreeNode(nodechildren[i]));
					}

			   }
			} catch (LegacyException e) {
				RMWEclipsePlugin.log(e);
			}
		}
		
		public Object getAdapter(Class key) {
			return null;
		}
		
		/**
		 * Returns null for nodes that are not RepositoryBrowserNode instances and for detached
		 * nodes whose browser node was cleared; callers such as getRMWNature pass that null on.
		 */
		public RMWEclipseRepositoryBrowserContentProvider getContentProvider() {
			if(node != null && node instanceof RepositoryBrowserNode) {
				RepositoryBrowserNode rbn = (RepositoryBrowserNode) node;
				return (RMWEclipseRepositoryBrowserContentProvider) rbn.getContentProvider();
			}
			return null;
		}
		public RMWNature getRMWNature() {
			RMWEclipseRepositoryBrowserContentProvider contentprovider = getContentProvider();
			return (contentprovider != null)? contentprovider.getRmwnature(): null;
		}
		private void expand() {
			updateNodesChildren();
		}

		public String toString() {
			return (name != null)? name : "<noname>";
		}
		
		/**
		 * Builds the properties map for object nodes from repstryDoc, which lists each entity's
		 * attributes. The Name attribute adds the "Entity", "Description" and "Name" entries; an
		 * attribute is also kept as a statistic when globalOptionsDoc lists it under a case named
		 * Statistic. If no statistic attribute is found the map is cleared, so callers offer no
		 * properties dialog.
		 */
		public void initPropertiesList() {
			
		   if (!(getNode() instanceof RepositoryBrowserObjectNode) ) {
		     return;
		   }
		   properties = new HashMap();
		   boolean reset = true;
		   try {
		    
			Node nEntity = XPathAPI.selectSingleNode(repstryDoc, new StringBuffer("//entities/entity[@name='").append(((RepositoryBrowserAbstractObjectNode)getNode()).getEntity().getName()).append("']").toString());
			String entityDescription = nEntity.getAttributes().getNamedItem("description").getNodeValue();
			String entityName = nEntity.getAttributes().getNamedItem("name").getNodeValue();
			
		   NodeList attributes = XPathAPI.selectNodeList(nEntity, "./entityattrs/entityattr");
		   for (int i=0; i<attributes.getLength();i++)
		   {
			   try {
		          String attrName = attributes.item(i).getAttributes().getNamedItem("name").getNodeValue();
		          String attrDescription = attributes.item(i).getAttributes().getNamedItem("description").getNodeValue();
		      
		          // is this Name attribute
		          if (attrName.equalsIgnoreCase("Name")) {
					properties.put("Entity" , new HashMap());
		            ((HashMap)properties.get("Entity")).put("Description", entityDescription);
		            ((HashMap)properties.get("Entity")).put("Name", entityName);
		         
					properties.put("Description" , new HashMap());
					((HashMap)properties.get("Description")).put("Name", "Description");
					((HashMap)properties.get("Description")).put("Description", "Description");

		            properties.put(attrName , new HashMap());
		            ((HashMap)properties.get(attrName)).put("Description", attrDescription);
		           }
		          
		          //is this statistic attribute
		          String attrKind = XPathAPI.selectSingleNode(globalOptionsDoc,new StringBuffer("//CASE[@ID='Repository']/LIST[@NAME='Attributes']/CASE/STRINGS[@NAME='Attributes']/STRING[@VALUE='").append(attrName).append("']").toString()).getParentNode().getParentNode().getAttributes().getNamedItem("NAME").getNodeValue();
		          if (attrKind.equals("Statistic")) {
		            reset = false;
		            properties.put(attrName , new HashMap());
		            ((HashMap)properties.get(attrName)).put("Description", attrDescription);
		            ((HashMap)properties.get(attrName)).put("Kind", attrKind);
		          }
			   } catch (Exception e) {
				  continue;
			   }
		   }//for
		   if (reset) properties.clear();		   
		   
		   
		   } catch (TransformerException e) { ;
			   RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("RepositoryView_initPropertiesList_TransformerException_logmsg")+e);
		   } catch (LegacyException e) {
			   RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("RepositoryView_initPropertiesList_LegacyException_logmsg")+e);
		   }
		}
		
		/**
		 * Fills "Value" for every key by asking the object node for the attribute of that name;
		 * keys whose lookup throws get no Value.
		 */
		public void setProperties() {
			
			if (properties == null || properties.isEmpty()) return;
			Iterator it = properties.keySet().iterator();
			while (it.hasNext())
			{
				String attrName = (String)it.next();
				try {
				  String attrValue = ((RepositoryBrowserObjectNode)node).getAttr(attrName);
				  ((HashMap)properties.get(attrName)).put("Value", attrValue);
				} catch (Exception e) { /*cant't retrieve value*/; }
			}
		}
		
		public String getRntObjectID() {
			return objectID;
		}
		
		/**
		 * A "?" source becomes an RMWSystemFile of the path after the prefix, for example
		 * "?lib/a.prg" gives lib/a.prg. Any other non-empty source is resolved against the
		 * nature's project through the project's info provider, which returns null when there is
		 * no project.
		 */
		public Object getResource() {			
			if(node == null || !(node instanceof RepositoryBrowserObjectNode) &&
				  !(node instanceof RepositoryBrowserResourceNode)) {
				return null;
			}
			
			RepositoryBrowserNode rbon = (RepositoryBrowserNode) node;
			RMWNature rwnature = ((RMWEclipseRepositoryBrowserContentProvider)
									rbon.getContentProvider()).getRmwnature();
			
			if (source != null && source.startsWith("?")) {
				return new RMWSystemFile(source.substring(1),rwnature);
			} else if (source != null && !source.equals("")){

				Object prj = rwnature.getProject();
				if (prj == null)  {
					return null;
				}
			
                IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(prj);
                Object file = provider.getFile(prj, source);
				return (IAdaptable)file; 
			}
				
			return null;
		}		
			
		public int getType() {
			return RNT_ELEMENT;
		}

		public int getFromSel() {
			return -1;
		}

		public int getToSel() {
			return -1;
		}
	}	

	

	/**
	 * Image descriptor drawing the base image and one overlay in a chosen corner; the result has
	 * the base image's size, and images made from it are owned by whoever calls createImage.
	 */
	static class DecoratedIcon extends CompositeImageDescriptor {
		
		public static final short TOP_LEFT = 0;
		public static final short TOP_RIGHT = 1;
		public static final short BOTTOM_LEFT = 2;
		public static final short BOTTOM_RIGHT = 3;
		
		private Image base;
		private Image overlays;
		private Point size;
		private short position;
	
		public DecoratedIcon(RepositoryView view, Image baseImage, Image overlaysImage, short overlayPosition) {
			base = baseImage;
			overlays = overlaysImage;
			position = overlayPosition;
			size = new Point(base.getImageData().width, base.getImageData().height);
		}
	
		/*
		 * @see CompositeImageDescriptor#drawCompositeImage(int, int)
		 */
		protected void drawCompositeImage(int width, int height) {
			ImageData bg = base.getImageData();
			drawImage(bg, 0, 0);
			ImageData overlay = overlays.getImageData();
			switch (position) {
				case TOP_LEFT:
					drawImage(overlay, 0, 0);
					break;
				case TOP_RIGHT:
					// Corner offsets come from the base size: a 16x16 base with a 7x8 overlay puts
					// TOP_RIGHT at (9, 0), BOTTOM_LEFT at (0, 8) and BOTTOM_RIGHT at (9, 8). An
					// unknown position draws the base image only.
					drawImage(overlay, size.x - overlay.width, 0); 
					break;
				case BOTTOM_LEFT:
					drawImage(overlay, 0, size.y - overlay.height); 
					break;
				case BOTTOM_RIGHT:
					drawImage(overlay, size.x - overlay.width, size.y - overlay.height); 
					break;
				default:
					break;		
			}			
		}
		
		/*
		 * @see CompositeImageDescriptor#getSize()
		 */
		protected Point getSize() {
			return size;
		}
	}
	
	
	/**
	 * Sorts resource nodes ahead of all other nodes; between two resource nodes the larger type
	 * value comes first (types 2 and 3 give 3 - 2 = 1, putting the type-3 node first). Everything
	 * else, including resources of equal type, falls back to the default label ordering.
	 */
	static class RepositoryViewSorter extends ViewerSorter {
		
		RepositoryViewSorter(RepositoryView view) {
			
		}
	
		/*
		 * @see ViewerSorter#compare(Viewer, Object, Object)
		 */
		public int compare(Viewer viewer, Object o1, Object o2) {
			if (o1 instanceof TreeNode && o2 instanceof TreeNode) {
				
				TreeNode tn1 = (TreeNode) o1;
				TreeNode tn2 = (TreeNode) o2;

				if((((TreeNode)o1).getNode() instanceof RepositoryBrowserResourceNode) &&
						((TreeNode)o2).getNode() instanceof RepositoryBrowserResourceNode) {
				
					RepositoryBrowserResourceNode rbn1 = (RepositoryBrowserResourceNode) tn1.getNode();
					RepositoryBrowserResourceNode rbn2 = (RepositoryBrowserResourceNode) tn2.getNode();
					if(rbn2.getType() != rbn1.getType()) {
						return rbn2.getType() - rbn1.getType();
					}
					
				} else if(((TreeNode)o2).getNode() instanceof RepositoryBrowserResourceNode &&
						!(((TreeNode)o1).getNode() instanceof RepositoryBrowserResourceNode)){
					return 1;
				} else if(((TreeNode)o1).getNode() instanceof RepositoryBrowserResourceNode &&
						!(((TreeNode)o2).getNode() instanceof RepositoryBrowserResourceNode)){
					return -1;
				}
			}
			return super.compare(viewer, o1, o2);
		}
	
	
	
	}
	/**
	 * Supplies the tree from a collection of content providers. The invisible root is built on the
	 * first getElements call for the view site, and RefreshContents later edits that root in place
	 * or replaces the whole provider.
	 */
	class ViewContentProvider implements ITreeContentProvider {
		private Collection contentproviders = null;
		private TreeNode invisibleRoot;
		
		ViewContentProvider(RepositoryBrowserContentProvider _contentprovider) {
			contentproviders = new ArrayList();
			contentproviders.add(_contentprovider);
		}
		
		ViewContentProvider(Collection _contentproviders) {
			contentproviders = _contentproviders;
		}

		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}
		
		public Collection getContentProviders() {
			return contentproviders;
		}
		
		public void setRoot(Object root) {
			if (root != null && root instanceof TreeNode) {
				invisibleRoot = (TreeNode) root;
			}
		}
		
		public TreeNode getRoot() {
			return invisibleRoot;
		}
		
		/**
		 * createPartControl sets the view site as input, so the first call here builds the root;
		 * any other parent is treated as a tree node.
		 */
		public Object[] getElements(Object parent) {
			if(parent.equals(RepositoryView.this.getViewSite())) {
				if (invisibleRoot==null) initialize();
				return getChildren(invisibleRoot);
			}
			return getChildren(parent);
		}
		public Object getParent(Object child) {
			return (child instanceof TreeNode)?
					((TreeNode)child).getParent() : null;
		}
		public Object[] getChildren(Object parent) {
			Object children[] = null;
			if(parent != null && parent instanceof TreeNode) {
				children = ((TreeNode)parent).getChildren();
			}
			return (children != null)? children : new Object[0];
		}
		public boolean hasChildren(Object parent) {
			// Casts without a check, so every element the viewer asks about must be a TreeNode.
			return ((TreeNode) parent).hasChildren();
		}

		/**
		 * With no providers the root stays null, getChildren(null) gives an empty array and this
		 * runs again on the next getElements. For each provider with a nature it assigns the
		 * nature's repository, switches the engine if needed and adds one branch: a label node
		 * holding the provider's root nodes in entity layout, or a project resource node in
		 * resource layout.
		 */
		private void initialize() {
			
			
			if (contentproviders == null || contentproviders.isEmpty()) return;
			
			RepositoryBrowserStringNode rbnInvisibleRoot = new RepositoryBrowserStringNode("");
			 invisibleRoot = new TreeNode(rbnInvisibleRoot);
			
			Iterator itContentProvider = contentproviders.iterator();			
			
			while (itContentProvider.hasNext()) {
				boolean resetRepository = false;
				Object objProvider = itContentProvider.next();
				
				if (objProvider == null || !(objProvider instanceof RMWEclipseRepositoryBrowserContentProvider)) {
					continue;
				}
				 
				RMWEclipseRepositoryBrowserContentProvider provider = (RMWEclipseRepositoryBrowserContentProvider)objProvider;
				
				RMWNature rmwnature = provider.getRmwnature();
				if (rmwnature == null)
					continue;
				
				try {
					// Assign repository to the provider
					RntEngine re;								
					Repository rep = rmwnature.getRepository();
					provider.setRepository(rep);
					re = RntEngine.getRntEngine();
					if (!re.isCurrentRepository(rep)) {
						re.setRepository(rep);
						resetRepository = true;
					}
				} catch (LegacyException e1) {
					RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("RepositoryView_initialize_LegacyException_logmsg"),e1); //$NON-NLS-1$
				}
				
				// if linear mode
				if (!altLayout) {
				Collection	rootelements = null;
					try {
					  rootelements = provider.getRootNodes();
					} catch (RepositoryBrowserException e) {
						RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("RepositoryView_initialize_RepositoryBrowserException_logmsg"),e); //$NON-NLS-1$
					}
					if(rootelements != null) {
						ArrayList list = new ArrayList();
					
						for (Iterator it = rootelements.iterator(); it.hasNext();)
							list.add(it.next());
					
						RepositoryBrowserStringNode rbnChild = new RepositoryBrowserStringNode(
								new StringBuffer(String.valueOf(provider.getName())).append(RMWEclipsePlugin.getResourceString("RepositoryView_initialize_RepositoryBrowser_Workspace")).toString(),
								list
							);
						// The browser-node tree mirrors the TreeNode tree so browser nodes also
						// know their parents.
						rbnInvisibleRoot.addChild(rbnChild);
						TreeNode tnode = new TreeNode(rbnChild);
					
						tnode.expand();
						invisibleRoot.addChild(tnode);
					}
				}
				else
				{	
					if (rmwnature.getProject() != null) {
						// resource type 1 is a project
						RepositoryBrowserResourceNode rbnProject = new RepositoryBrowserResourceNode(
							(RepositoryBrowserContentProvider)objProvider, RMWModel.getRMWModel().getResourceName(rmwnature.getProject()),
							rmwnature.getProject(),RepositoryBrowserResourceNode.PROJECT);
						rbnInvisibleRoot.addChild(rbnProject);
						TreeNode tnode = new TreeNode(rbnProject);
		   	 			tnode.expand();
		   	 			invisibleRoot.addChild(tnode);
					}
				}
				try {
					if (resetRepository)
						RntEngine.getRntEngine().resetRepository();
				} catch (RepositoryException e) {
					RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("RepositoryView_initialize_RepositoryException_logmsg"),e);
				}
			}
		}
		
	}
	
	
	
	/**
	 * Labels come from TreeNode.toString. Decorated icons are cached by base, overlay and position
	 * and disposed with the provider; images from the plugin registry and the workbench are not
	 * disposed here.
	 */
	class ViewLabelProvider extends LabelProvider {

		private HashMap decoratedImages = new HashMap();

		public void dispose() {
			for (Iterator it = decoratedImages.values().iterator(); it.hasNext();) {
				((Image) it.next()).dispose();
			}
			decoratedImages.clear();
			super.dispose();
		}

		public String getText(Object obj) {
			return obj.toString();
		}
		
		/**
		 * Overlays are chosen from the repository state first, then the base image from the node
		 * kind; a node with no base image falls back to a shared workbench image chosen by
		 * imageKey and never gets an overlay.
		 */
		public Image getImage(Object obj) {
	        Image baseImage = null;
			Image overlayImage = null;
			short overlayPosition = DecoratedIcon.BOTTOM_LEFT;
			String imageKey = ISharedImages.IMG_OBJ_ELEMENT;

			if (obj instanceof TreeNode && ((TreeNode) obj).getNode() != null) {
				IRepositoryBrowserNode node = ((TreeNode) obj).getNode();
				TreeNode tn = (TreeNode)obj;
				
				try {
					RntEngine re;
					// For nodes that are not object nodes the cast to
					// RepositoryBrowserAbstractObjectNode throws; the finally still resets the
					// engine and the empty catch below absorbs the error, so only object nodes
					// reach the overlay checks.
					Repository rep = tn.getContentProvider().getValidRepository();
						re = RntEngine.getRntEngine();
						boolean resetRepository = false;
						if (!re.isCurrentRepository(rep)) {
							re.setRepository(rep);
							resetRepository = true;
						}						  				
					
						try {
						String entityName = ((RepositoryBrowserAbstractObjectNode)node).getEntity().getName();
						IRntObject o = rep.FindObject(entityName,
								((RepositoryBrowserAbstractObjectNode)node).getStringAttr("Name"));
						// A legacy object whose ParseStatus is 2 gets the error overlay and 3 the
						// warning overlay; a missing source then replaces either with the missing
						// overlay at the bottom right.
						if (tn.type == TreeNode.LEGACY_OBJECT) { // Legacy
							//We will add various icons to show a broken node
							int parseStatus =o.getIntAttr("ParseStatus");
							switch (parseStatus){
								case 2:
									overlayImage = RMWEclipsePlugin.getDefault().getImage("Repository/error_co.gif");
									break;
								case 3:
									overlayImage = RMWEclipsePlugin.getDefault().getImage("Repository/warning_co.gif");
									break; 
								default: break;
							}
							
							
							//Check Original source validity
							
							if (tn.source==null || tn.source.equals("")) {
								overlayImage = RMWEclipsePlugin.getDefault().getImage("Repository/missing_co.gif");
								overlayPosition = DecoratedIcon.BOTTOM_RIGHT;
							} 
						} else { // Generated Node -- check corresponded legacy object
							 // Generated objects get an overlay only for a ProgramEntry with no
							 // HCID, which means no legacy link was resolved in the constructor.
							 if (entityName.equalsIgnoreCase("ProgramEntry") && 
								 (tn.hcId== null || tn.hcId.equals(""))) 
								 {
								// This object is GenObject - check ProgramEntry
									 											
									overlayImage = RMWEclipsePlugin.getDefault().getImage("Repository/missing_co.gif");
									overlayPosition = DecoratedIcon.BOTTOM_RIGHT;
								}
						}
						if (o!=null) {
							o.Close();
						}
						} finally {
						if (resetRepository) {
							re.resetRepository();
						}
						}
					
				} catch (Exception e) { ; }
				if(node instanceof RepositoryBrowserObjectNode) {
					try {
						String name = ((RepositoryBrowserObjectNode) node).getEntity().getName();
		                baseImage = RMWEclipsePlugin.getDefault().getImage(new StringBuffer("Repository/").append(name).append(".gif").toString());
					} catch (RepositoryBrowserException e) {
	  				    RMWEclipsePlugin.log(e);
					} catch (RepositoryException e) {
					    RMWEclipsePlugin.log(e);
					}
		            
		        } else if(node instanceof RepositoryBrowserEntityNode ||
		        		node instanceof RepositoryBrowserProjectObjectNode ||
					    node instanceof RepositoryBrowserStringNode) {
					imageKey = ISharedImages.IMG_OBJ_FOLDER;
		        } else if (node instanceof RepositoryBrowserRelationNode) {
					ERDRelation rel =((RepositoryBrowserRelationNode) node).getERDRelation();
					try {
						// The icon depends on both ends: end 0 and end 1 one-to-some give 1-Rel-1,
						// only end 0 gives 1-Rel-M, only end 1 gives M-Rel-1, neither gives
						// M-Rel-M.
						if (rel.getRelEnd(0).isOneToSome()) { //one
			            		if (rel.getRelEnd(1).isOneToSome()) { // one to one
									baseImage = RMWEclipsePlugin.getDefault().getImage("Repository/1-Rel-1.gif");    		
			            		} else {
									baseImage = RMWEclipsePlugin.getDefault().getImage("Repository/1-Rel-M.gif");
			            		}
			            } else {
		            		if (rel.getRelEnd(1).isOneToSome()) { // many to one
								baseImage = RMWEclipsePlugin.getDefault().getImage("Repository/M-Rel-1.gif");
		            		} else {
								baseImage = RMWEclipsePlugin.getDefault().getImage("Repository/M-Rel-M.gif");
		            		}
			            }
						
					} catch (RepositoryException e) {
						RMWEclipsePlugin.log(e);
					}
		        } else if(node instanceof RepositoryBrowserResourceNode) {
		        	// resource types: 1 project, 2 folder, 3 file
		            if(((RepositoryBrowserResourceNode) node).getType() == RepositoryBrowserResourceNode.PROJECT) {
				        baseImage = RMWEclipsePlugin.getDefault().getImage("Repository/project.gif");
		            } else if(((RepositoryBrowserResourceNode) node).getType() == RepositoryBrowserResourceNode.FOLDER) {
		                imageKey = ISharedImages.IMG_OBJ_FOLDER;
		            } else if(((RepositoryBrowserResourceNode) node).getType() == RepositoryBrowserResourceNode.FILE) {
						imageKey = ISharedImages.IMG_OBJ_FILE;
		            } 
				}
				if (baseImage != null) {
					if(overlayImage != null) {
						// Arrays.asList compares element by element, so the same base, overlay and
						// position triple finds the cached image instead of creating another one.
						Object key = Arrays.asList(new Object[] {baseImage, overlayImage, new Short(overlayPosition)});
						Image decorated = (Image) decoratedImages.get(key);
						if (decorated == null) {
							decorated = new DecoratedIcon(RepositoryView.this, baseImage, overlayImage, overlayPosition).createImage();
							decoratedImages.put(key, decorated);
						}
						return decorated;
					}
					return  baseImage; 
				}
		    }
			return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
		}

   }
	
	/**
	 * Package-visible so the search and open actions built with this view can read the selection.
	 */
	TreeViewer viewer;
	private DrillDownAdapter drillDownAdapter;
	Action actionRefresh;
	private Action actionCollapseAll;
	private Action doubleClickAction;
	private Action fLinkingAction;
	private Action fFiltersAction;
	
	 Action searchAction;
	private Action openInEditorAction;
	
	private Action layoutAction;
	
	// Different XML Documents
	private Document globalOptionsDoc;// Contains Options available for attributes editing
	private Document repstryDoc; // Contains entities Properties
	private Document repositoryOptionsDoc; // Contains additional conditions for the repository model
	/**
	 * Cache for the AddLeftRelated lookup in TreeNode.updateNodesChildren, shared by all nodes and
	 * keyed by xOptionsDocEntityName.
	 */
	private Node xOptionsDocNode;
	private String xOptionsDocEntityName;
    private String xOptionsDocName;
    private String xOptionsDocRelName;
    private String xOptionsDocRelDesc;
    private boolean xOptionsDocExpand;
	
	private DocumentBuilder dbuilder;

	// IWorkbenchPartReference for last activated editor.
	private IWorkbenchPartReference lastEditorRef;
	
	/**
	 * Project name to RMWNature for projects changed while the view was hidden or busy;
	 * RefreshContents copies it and clears it when it runs.
	 */
	private HashMap projectsToRefresh = new HashMap();
	
	/**
	 * Lists the entity names from the engine's ERD model that have a registered filter provider;
	 * the input argument is ignored and callers pass null. Any failure gives an empty list, which
	 * also leaves initFilters, saveState and restoreState with nothing to do.
	 */
	IStructuredContentProvider filtersContentProvider = new IStructuredContentProvider() {
		public Object[] getElements(Object inputElement) {
			try {
				RntEngine re = RntEngine.getRntEngine();
				ERDModel erdModel = re.getERDModel();
				Map entityMap = erdModel.getEntities();
				if (entityMap == null) return new Object[0];
				ArrayList entities = new ArrayList(entityMap.size());
				HashMap filterProviders = RMWExtensionManager.getFilterProviders();
				for(Iterator it = entityMap.values().iterator(); it.hasNext();) {
					String entityName = ((ERDEntity) it.next()).getName();
					if (filterProviders.containsKey(entityName))
						entities.add(entityName);
				}
				return entities.toArray();
			} catch (LegacyException e) {
				RMWEclipsePlugin.log(e);
			}
			return new Object[0];
		}
		public void dispose() {
			
		}
		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	};
	
	 /** 
	   * Stores whether this view is linked to the editor 
	   */ 
	private boolean fLinkedToEditor;	
	/**
	 * False shows each project as a workspace label over the provider's root nodes, true shows it
	 * as a project resource tree; restoreState reads it and the layout menu changes it.
	 */
	boolean altLayout = false;
	/**
	 * True while this view is hidden or a refresh is running; element changes and editor
	 * activations are then queued rather than applied.
	 */
	private boolean hold = false;
	
	  /** 
	   * Dialog settings for this view 
	   */ 
	private IMemento fMemento;
	/**
	 * Created in createPartControl before buildContents, which clears it.
	 */
	private NodesHash  nodesHash;
	/**
	 * Entity names shown under project object nodes; initFilters fills it with the legacy
	 * entities, restoreState may override it and the filters dialog edits it.
	 */
	List filterSelection = new ArrayList();
	PredefinedSearch search = new PredefinedSearch();
	
	/**
	 * Keeps the tree in step with the editor whenever a part is activated, brought to top or gets
	 * new input. When this view becomes visible again it clears hold, runs a refresh for changes
	 * collected meanwhile and replays the last editor reference recorded while hidden.
	 */
	private IPartListener2 fPartListener= new IPartListener2() {
		public void partActivated(IWorkbenchPartReference ref) {
			setSelectionFromEditor(ref);
		}
		public void partBroughtToTop(IWorkbenchPartReference ref) {
			setSelectionFromEditor(ref);
		}
		
		public void partInputChanged(IWorkbenchPartReference ref) {
			setSelectionFromEditor(ref);
		}
		
		public void partClosed(IWorkbenchPartReference ref) {
		}
		
		public void partDeactivated(IWorkbenchPartReference ref) {
		}
		
		public void partOpened(IWorkbenchPartReference ref) {
		}

		public void partVisible(IWorkbenchPartReference ref) {
			if (ref != null && ref.getId().equals(getSite().getId())) {
				hold = false;
				if(projectsToRefresh != null && !projectsToRefresh.isEmpty()) {
					BusyIndicator.showWhile(null, new RefreshContents(projectsToRefresh));
				}
				if(fLinkedToEditor) {
					setSelectionFromEditor(lastEditorRef);
				}
			} 
		}
		public void partHidden(IWorkbenchPartReference ref) {
			if (ref != null && ref.getId().equals(getSite().getId())) {
				hold = true;
			} 
		}
	};
	
	/**
	 * Records the project of every changed element; if the nature lookup fails the project is
	 * stored with a null nature, and RefreshContents looks the project up again itself. The
	 * refresh runs at once unless hold is set.
	 */
	private IRMWElementChangedListener elementListener = new IRMWElementChangedListener() {
	        public void elementChanged(RMWElementChangedEvent event) {
	        	
	        	if (event != null) {
		            try {
		            	IRMWElement toRefresh[] = event.getDelta().getDelta();
		            	for (int i = 0; i < toRefresh.length; i++) {
		            		String projectName = RMWModel.getRMWModel().getResourceName(toRefresh[i].getResource());
		            		RMWNature rmwnature = null;
		            		try {
		            			rmwnature = RMWModel.getRMWModel().getRMWNature(toRefresh[i].getResource());
		            		} catch (Exception _e) {
		            			
		            		}
		            		projectsToRefresh.put(projectName,rmwnature);
				        }
		            	
		            	if(!hold && !projectsToRefresh.isEmpty()) {
		            		BusyIndicator.showWhile(null, new RefreshContents(projectsToRefresh));
		            	}
		            } catch (Exception _e) {
		            	RMWEclipsePlugin.log(_e);
		            }					
		        }
			}
		};
	
	/**
	 * The constructor.
	 */
	public RepositoryView() {
		// Runs before createPartControl so the linking flag and the XML documents are ready when
		// the tree is first built.
		initLinkingEnabled();
		initDocuments();
	}
	/** 
	   * Disposes of this view.  Removes any listeners 
	   * that have been registered. 
	   * 
	   * @see org.eclipse.ui.IWorkbenchPart#dispose() 
	   */ 
	public void dispose() { 
		// The listeners are added only in createPartControl, so they are removed only when the
		// viewer was created.
		if (viewer != null) {
			getViewSite().getPage().removePartListener(fPartListener);
			RMWModel.removeRMWElementChangedListener(elementListener);
		     viewer= null; 
		} 
		super.dispose();
	}
	/** 
	  * Initializes this view with data from the memento. 
	  */ 
	public void init (IViewSite site, IMemento memento) {
		// The memento is kept for restoreState, which runs later in createPartControl.
		try {
			super.init(site, memento);
            fMemento= memento;
		} catch (PartInitException e) {
			RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("RepositoryView_init_PartInitException_logmsg"),e);
		}
	}
	
	/**
	 * Clears the file index, since every existing node is about to be discarded, and creates one
	 * provider per project that has a nature. Installing a new ViewContentProvider drops the old
	 * root; the new one is built lazily by the next getElements call. A project whose lookup
	 * throws is logged and left out.
	 */
	private void buildContents(TreeViewer viewer) {
		nodesHash.clear();
		ArrayList listRepositoryBrowserContentProviders = new ArrayList();
		
		Vector projects = RMWModel.getRMWModel().getAllEclipseProjects();
		
		for(int i = 0; i < projects.size(); i++) {
			Object project = projects.elementAt(i);
				try {
					RMWNature rmwnature = RMWModel.getRMWModel().getRMWNature(project);
					if (rmwnature != null) {
						listRepositoryBrowserContentProviders.add(
							new RMWEclipseRepositoryBrowserContentProvider(
							    RMWModel.getRMWModel().getResourceName(project)+ " - " + rmwnature.getRMWWorkspaceName(), rmwnature)
						);
					}
				} catch (Exception _e) {
					RMWEclipsePlugin.log(_e);
				}
		}
		
		viewer.setContentProvider(new ViewContentProvider(listRepositoryBrowserContentProviders));
	}
	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		
		// Order matters here: nodesHash must exist before buildContents clears it, initFilters
		// sets the default filter before restoreState overrides it from the memento, restoreState
		// sets altLayout before the tree is built, and setInput triggers the first getElements and
		// thus ViewContentProvider.initialize.
		viewer = new TreeViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		nodesHash = new NodesHash();
		
		drillDownAdapter = new DrillDownAdapter(viewer);
		
		initFilters();
		
		restoreState(fMemento);
		
		buildContents(viewer);
		viewer.setLabelProvider(new ViewLabelProvider());
		viewer.setSorter(new RepositoryViewSorter(this));
		viewer.setInput(getViewSite());
		makeActions();
		hookContextMenu();
		hookClickActions();
		contributeToActionBars();
		getSite().setSelectionProvider(viewer);
		getViewSite().getPage().addPartListener(fPartListener);
		RMWModel.addRMWElementChangedListener(elementListener);
		
	}
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied each time it opens, so fillContextMenu rebuilds it for the current
		// selection.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				RepositoryView.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}
	
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}
	
	private void fillLocalPullDown(IMenuManager manager) {
		
		
		manager.add(fFiltersAction);
		manager.add(new Separator());

		MenuManager layoutSubMenu = new MenuManager(RMWEclipsePlugin.getResourceString("RepositoryView_fillLocalPullDown_setResourceLayout_Layout"));
		// Both layout actions set altLayout and then run actionRefresh, which rebuilds the whole
		// tree only when the selection is empty; with a selection it only re-expands the selected
		// nodes.
		Action setResourceLayout = new Action(RMWEclipsePlugin.getResourceString("RepositoryView_fillLocalPullDown_setResourceLayout_Text"), Action.AS_RADIO_BUTTON) {
			   public void run() {
				   	altLayout = true;
					viewer.getTree().setRedraw(false);
					actionRefresh.run();
					viewer.getTree().setRedraw(true);
					viewer.getTree().update();
			   }
		   };
		setResourceLayout.setChecked(altLayout);
		layoutSubMenu.add(setResourceLayout);
		
		Action setEntityLayout = new Action(RMWEclipsePlugin.getResourceString("RepositoryView_fillLocalPullDown_setEntityLayout_Text"), Action.AS_RADIO_BUTTON) {
			   public void run() {
			       altLayout = false;
					viewer.getTree().setRedraw(false);
					actionRefresh.run();
					viewer.getTree().setRedraw(true);
					viewer.getTree().update();
				}
		   };
		setEntityLayout.setChecked(!altLayout);
		layoutSubMenu.add(setEntityLayout);
		manager.add(layoutSubMenu);
		
		
		manager.add(new Separator());
		manager.add(fLinkingAction);
		
	}
	
	
	/**
	 * Refresh always comes first. For a single selection, setCriterion decides whether a
	 * predefined search exists and whether the user must pick its scope; then come navigation
	 * actions, the additions group, open-in-editor and, when the node has statistic attributes, a
	 * Properties entry.
	 */
	private void fillContextMenu(IMenuManager manager) {
		manager.add(actionRefresh); 
		
		
		IStructuredSelection selection = null;
		TreeNode selectedNode = null;
		selection = (IStructuredSelection) viewer.getSelection(); 
		if (selection != null  &&  selection.size() == 1){
			// Casts without a check, so every selected element must be a TreeNode.
			selectedNode = (TreeNode) selection.getFirstElement();
		 if (search.setCriterion(selectedNode))	
		   if (search.needDefineScope()) {
		 	  MenuManager selectScopeSubMenu = new MenuManager("References");
			  Iterator it = search.getScopeSet().keySet().iterator();
			  while(it.hasNext()) {
			  Object scopeDescription = it.next();
			    selectScopeSubMenu.add(
			  	new Action(scopeDescription.toString()) {
				   public void run() {
				       // scopeSet maps a description to its Short value; a description whose Value
				       // was missing from the scope constants maps to null and leaves the scope
				       // setCriterion set.
				       Short scopeValue = (Short) search.getScopeSet().get(this.getText());
				       if (scopeValue != null) {
				           search.setScope(scopeValue.shortValue());
				       }
				       search.setScopeDescription(this.getText());
				       search.runQuery();
				   }
			   }); 	
			 }
			manager.add(selectScopeSubMenu);
		   }
		   else manager.add(searchAction);
		}
		
		manager.add(new Separator());
		drillDownAdapter.addNavigationActions(manager);
		// Other plug-ins can contribute their actions here
		manager.add(new Separator("additions"));
		
		if (selectedNode != null) {
		   manager.add(openInEditorAction);
		
		   // The properties map is built afresh each time the menu opens and decides whether the
		   // Properties entry is offered.
		   selectedNode.initPropertiesList();
		   if (selectedNode.properties != null && !selectedNode.properties.isEmpty()) {
		     final TreeNode propertiesNode = selectedNode;
		     manager.add(new Separator()); 
		     manager.add(
			       new Action(RMWEclipsePlugin.getResourceString("RepositoryView_fillContextMenu_mnuProperties_Text")) {
				   public void run() {
					   if (getSite().getShell() == null) return;
					   propertiesNode.setProperties();
	                   PropertiesDialog dlg = new PropertiesDialog(RepositoryView.this,getSite().getShell(),  propertiesNode);
	                   dlg.open();
				   }
			   }
		     );          
		   }
		}
	}
	
	private void fillLocalToolBar(IToolBarManager manager) {
		
        manager.add(actionRefresh);
		manager.add(actionCollapseAll);
		
		manager.add(new Separator());
		drillDownAdapter.addNavigationActions(manager);
	}
	
    /**
     * Sets the current linking selection state.
     * @param flag the linking state
     */
    final void setLinkingEnabled(boolean flag) {
    	fLinkedToEditor= flag;
    }
	
	private boolean isLinkedToEditor() {
		return fLinkedToEditor;
	}
	
	private void initLinkingEnabled() {
		// The stored preference is the default; restoreState may override it from the memento.
		fLinkedToEditor= PreferenceConstants.getPreferenceStore().getBoolean("Link_Repository_View_to_Editor");
	}
	
	private void makeActions() {
		// Collapses everything, then re-expands the elements whose resource is an IProject plus
		// the view site.
		actionCollapseAll = new Action() {
			public void run() {
				viewer.getTree().setRedraw(false);
				ArrayList selections = new ArrayList();
				Object [] objects = viewer.getExpandedElements();
				for(int i = 0; i < objects.length; i++) {
					if(objects[i] instanceof  IRMWElement) {
						Object resource = ((IRMWElement) objects[i]).getResource();
						if(resource instanceof IProject) {
							selections.add(objects[i]);
						}
					}
				}
				viewer.collapseAll();
				viewer.getTree().setRedraw(true);
				selections.add(RepositoryView.this.getViewSite());
				viewer.setExpandedElements(selections.toArray());
			}
		};
        actionCollapseAll.setText(RMWEclipsePlugin.getResourceString("RepositoryView_makeActions_actionCollapseAll_setText"));
        actionCollapseAll.setToolTipText(RMWEclipsePlugin.getResourceString("RepositoryView_makeActions_actionCollapseAll_setToolTipText"));
		actionCollapseAll.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("collapseall.gif"));
		
		// With nothing selected, refreshes the whole tree; otherwise only rebuilds the children of
		// the selected nodes.
		actionRefresh = new Action() {
			public void run() {
				
				IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
				if (selection == null || selection.isEmpty()) {
					BusyIndicator.showWhile(null, new RefreshContents());
				}
				else
					BusyIndicator.showWhile(null, new SelectRunnable(selection));
				
			}
		};
		actionRefresh.setText(RMWEclipsePlugin.getResourceString("RepositoryView_makeActions_actionRefresh_setText"));
		actionRefresh.setToolTipText(RMWEclipsePlugin.getResourceString("RepositoryView_makeActions_actionRefresh_setToolTipText"));
		actionRefresh.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("refresh_repository.gif"));
		
		// Opens the properties dialog only when the node has statistic attributes; setProperties
		// fills the values before the dialog reads them.
		doubleClickAction = new Action() {
			public void run() {
				 IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
				 Object element = selection.getFirstElement();
		         if (!(element instanceof TreeNode) || getSite().getShell() == null) return;
		         TreeNode selectedNode = (TreeNode) element;
		         selectedNode.initPropertiesList();
		         if (selectedNode.properties == null || selectedNode.properties.isEmpty()) return;
		         selectedNode.setProperties();
		         PropertiesDialog dlg = new PropertiesDialog(RepositoryView.this,getSite().getShell(),  selectedNode);
		         dlg.open();
			}
		};
		
		// Stores the new state as the default preference and syncs at once with the last editor
		// reference recorded while the view was hidden.
		fLinkingAction = new Action(RMWEclipsePlugin.getResourceString("RepositoryView_makeActions_fLinkingAction_Text"), Action.AS_CHECK_BOX) { 
			public void run() { 
				setLinkingEnabled(isChecked());
                PreferenceConstants.getPreferenceStore().setValue("Link_Repository_View_to_Editor", isChecked());
				setSelectionFromEditor(lastEditorRef );
			}
		};
		fLinkingAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("synced.gif"));
		fLinkingAction.setChecked(fLinkedToEditor);
		
		fFiltersAction = new Action(RMWEclipsePlugin.getResourceString("RepositoryView_makeActions_fFiltersAction_Text")) { 
			public void run() {
				// The dialog's result replaces filterSelection; nodes already in the tree keep
				// their children until they are rebuilt.
				ListSelectionDialog dlg = new ListSelectionDialog(viewer.getControl().getShell(), filterSelection, filtersContentProvider, new LabelProvider() { /* do nothing */	}, null);
				dlg.setInitialSelections(filterSelection.toArray());
				if (Dialog.OK == dlg.open()) {
					filterSelection.clear();
					Object [] result = dlg.getResult();
					for (int i = 0; i < result.length; i++) {
						filterSelection.add(result[i]);
					}
				}
			}
		};
		fFiltersAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("filter_ps.gif"));
		
		  searchAction =  new RunSearchAction(this, RMWEclipsePlugin.getResourceString("RepositoryView_makeActions_searchAction_Text"));
		  openInEditorAction = new OpenInEditorAction(this);
		  openInEditorAction.setText(RMWEclipsePlugin.getResourceString("RepositoryView_makeActions_openInEditorAction_Text"));
		
	}
	
	private void hookClickActions() {
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				doubleClickAction.run();
				
			}
		});
	}
	
	private void showMessage(String message) {
		MessageDialog.openInformation(
			viewer.getControl().getShell(),
				RMWEclipsePlugin.getResourceString("RepositoryView_showMessage_MessageTitle"),
				message);
	}
	
	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}
	
	/**
	 * Rebuilds the children of each selected node. Nodes are first grouped by nature; each node
	 * then switches the engine to its own repository, expands and resets in a finally, with errors
	 * logged per node, and the viewer is refreshed once at the end.
	 */
	class SelectRunnable implements Runnable {
		private IStructuredSelection selection = null;
		
		public SelectRunnable(IStructuredSelection _selection) {
			selection = _selection;
		}
		

		public void run() {
			if (selection != null && !selection.isEmpty()) {
			
			Iterator it = selection.iterator();
			AbstractMap naturesnodes = new HashMap();
			
			// The selection was checked to be non-empty, so the first next() has an element.
			do {
				Object obj = it.next();
				if(obj == null || !(obj instanceof TreeNode)) {
					continue;
				}
				TreeNode tn = (TreeNode)obj;
				RMWNature rmwnature = tn.getRMWNature();
				if (rmwnature == null)
				    continue;
				
				AbstractCollection nodes = (AbstractCollection) naturesnodes.get(rmwnature);
				if (nodes == null) {
					nodes = new ArrayList();
					naturesnodes.put(rmwnature, nodes);
				}
				nodes.add(tn);
				
			
			} while(it.hasNext());
			if (naturesnodes == null || naturesnodes.isEmpty())
				return;
			Iterator itnatures = naturesnodes.keySet().iterator();
			
			do {
				RMWNature nature = (RMWNature) itnatures.next();
				AbstractCollection nodes = (AbstractCollection) naturesnodes.get(nature);
				if(nodes == null || nodes.isEmpty()) {
					continue;
				}
				
				Iterator itnodes = nodes.iterator();
					do {
						TreeNode tn = (TreeNode)itnodes.next();
						  try {
				              RntEngine.getRntEngine().setRepository(tn.getContentProvider().getValidRepository());
				              try {
				              tn.expand();
				              } finally {
				              RntEngine.getRntEngine().resetRepository();  
				              }
						   } catch(RepositoryException e) {
		                      RMWEclipsePlugin.log(e);
						   } catch(RepositoryBrowserException e) {
				              RMWEclipsePlugin.log(e);
						   }
					} while(itnodes.hasNext());
					
			} while(itnatures.hasNext());
			
			viewer.refresh();
		}
	 }

	}
		
	/**
	 * Public entry used to rebuild selected nodes; an empty selection does nothing.
	 */
	public void expandSelection(IStructuredSelection selection) {
		if(!selection.isEmpty()) {
			BusyIndicator.showWhile(null, new SelectRunnable(selection)); 
		}
	}
	
	public void updateSelection() {
		expandSelection((IStructuredSelection) viewer.getSelection());
	}
	
	/**
	 * Runnable for BusyIndicator: the no-argument form rebuilds every project, the map form only
	 * the named ones. The map is copied because run clears the shared projectsToRefresh.
	 */
	class RefreshContents implements Runnable {
		
		private HashMap toRefresh = new HashMap();
		private boolean total = false;
		
		public RefreshContents(HashMap _projectsToRefresh) {
			Iterator it = _projectsToRefresh.keySet().iterator();
			while(it.hasNext()) {
				Object o = it.next();
				toRefresh.put(o, _projectsToRefresh.get(o));
			}
		}
		
		public RefreshContents() {
			this.total = true;
		}
		
		
		
		public void run() {
			
			// With hold set, element changes during the refresh only queue projects; the check
			// near the end of refresh starts another pass for them.
			hold = true;
			projectsToRefresh.clear();
			refresh();
			hold = false;
		 }
		
		/**
		 * Records expanded and selected nodes as name paths before rebuilding, because the rebuild
		 * creates new TreeNode objects, then finds the new nodes with the same paths and expands
		 * and selects them.
		 */
		private void refresh() {
			if(total || (toRefresh != null && !toRefresh.isEmpty())) {
				Vector expanded = new Vector();
				HashMap selected = new HashMap();
				viewer.getTree().setRedraw(false);
				Object [] expandedNodes = viewer.getExpandedElements();
				Object [] selectedNodes =  ((IStructuredSelection)viewer.getSelection()).toArray();
				for(int i=0; i < expandedNodes.length; i++) {
					expanded.add(getPath(expandedNodes[i]));
				}
				for(int i=0; i < selectedNodes.length; i++) {
					selected.put(getPath(selectedNodes[i]), null);
				}
				
				// A full rebuild installs a new content provider; its root is created by the
				// getElements call in the restore block below.
				if(total) {
					buildContents(RepositoryView.this.viewer);
				} else {
					try {
						HashMap existentProjects = new HashMap();
						Vector eclipseProjects = RMWModel.getRMWModel().getAllEclipseProjects();
						for(int i=0; i < eclipseProjects.size(); i++) {
							Object p = eclipseProjects.elementAt(i);
							existentProjects.put(RMWModel.getRMWModel().getResourceName(p), p);
						}
						Collection providers = ((ViewContentProvider)viewer.getContentProvider()).getContentProviders();
						HashMap oldProjects = new HashMap();
						Vector toDelete = new Vector();
						
						TreeNode viewerRoot = ((ViewContentProvider)viewer.getContentProvider()).getRoot();
						RMWEclipseRepositoryBrowserContentProvider provider;
						Object p; 
						
						// Maps each current provider's project name to that provider, so a changed
						// project's old provider can be removed.
						for(Iterator it = providers.iterator(); it.hasNext();) {
							provider = (RMWEclipseRepositoryBrowserContentProvider) it.next();
							p = provider.getRmwnature().getProject();
							oldProjects.put(RMWModel.getRMWModel().getResourceName(p), provider);
						}
						
						// For each changed project the old provider is removed. If the project
						// still exists with a nature, a new provider and branch replace it;
						// otherwise the name is marked for deletion.
						for(Iterator it = toRefresh.keySet().iterator(); it.hasNext();) {
							String pName = (String)it.next();
							
							if(oldProjects.containsKey(pName)) {
								providers.remove(oldProjects.get(pName));
							}
							if(existentProjects.containsKey(pName)) {
								
								p = existentProjects.get(pName);
								
								RMWNature rmwnature = RMWModel.getRMWModel().getRMWNature(p);
								if(rmwnature == null) {
									toDelete.add(pName);
									continue;
								}
								
								RMWEclipseRepositoryBrowserContentProvider newProvider = new RMWEclipseRepositoryBrowserContentProvider(
										RMWModel.getRMWModel().getResourceName(p) + " - " + rmwnature.getRMWWorkspaceName(), rmwnature);
								providers.add(newProvider);
								
								Repository rep = rmwnature.getRepository();
								newProvider.setRepository(rep);
								
								boolean resetRepository = false;
								if (!RntEngine.getRntEngine().isCurrentRepository(rep)) {
									RntEngine.getRntEngine().setRepository(rep);
									resetRepository = true;
								}
								
								Collection rootelements = null;
								rootelements = newProvider.getRootNodes();
								
								if(rootelements != null) {
									ArrayList list = new ArrayList();
									Iterator el = rootelements.iterator();
								
									while(el.hasNext()) {
										list.add(el.next());
									}
								
								RepositoryBrowserStringNode rbnRootNode;
								// The root is null only when the tree was never built, for example
								// when there were no providers at start.
								if(viewerRoot == null) {
									rbnRootNode = new RepositoryBrowserStringNode("");
									viewerRoot = new TreeNode(rbnRootNode);
									((ViewContentProvider)viewer.getContentProvider()).setRoot(viewerRoot);
								} else {
									rbnRootNode = (RepositoryBrowserStringNode)viewerRoot.getNode();
								}
									RepositoryBrowserNode rbnChild = null;
									if(!altLayout) {
										rbnChild = new RepositoryBrowserStringNode(
							    				new StringBuffer(String.valueOf(newProvider.getName())).append(" - RMWWorkspace").toString(),
							    				list
							    			);
									} else {
										// resource type 1 is a project
										rbnChild = new RepositoryBrowserResourceNode(newProvider, pName,
												p, RepositoryBrowserResourceNode.PROJECT);
									}
									rbnRootNode.addChild(rbnChild);
								
									TreeNode newNode = new TreeNode(rbnChild);
									
									newNode.expand();
									
									Object [] oldRoots = viewerRoot.getChildren();
									
									if (oldRoots != null) {
										for(int i=0; i < oldRoots.length; i++) {
											if(oldRoots[i] instanceof TreeNode) {
												TreeNode oldNode = (TreeNode)oldRoots[i];
												// Old branches with the same display name as the new
												// one are removed, so each project keeps a single
												// branch.
												if(oldNode.name.equals(newNode.name)) {
													((ViewContentProvider)viewer.getContentProvider()).getRoot().removeChild(oldNode);
												}
											}
										}
									}
									
									((ViewContentProvider)viewer.getContentProvider()).getRoot().addChild(newNode);
								
								}
								
								if (resetRepository) {
									RntEngine.getRntEngine().resetRepository();
								}
							} else {
								toDelete.add(pName); // will delete if we have smth for deletion
							}
						} // for refreshed list
						
						Object [] roots = viewerRoot.getChildren();
						if(roots != null) {
							for(int i=0; i < roots.length; i++) {
								if(roots[i] instanceof TreeNode) {
									TreeNode oldNode = (TreeNode)roots[i];
									// Keeps the label up to the first whitespace: "Payroll - WS1 -
									// RMWWorkspace" gives "Payroll", matching the project names
									// collected in toDelete.
									String eclipseProjectName = oldNode.name.replaceAll("^(\\S+) .*$", "$1");
									if(toDelete.contains(eclipseProjectName)) {
										((ViewContentProvider)viewer.getContentProvider()).getRoot().removeChild(oldNode);
									}
								}
							}
						}
						viewer.refresh();
					} catch(Exception e) {
						RMWEclipsePlugin.log(e);
						// full refresh should be done by default
						buildContents(RepositoryView.this.viewer);
					}
				}
				
				// expand&selection block
				Object [] rootNodes = ((ViewContentProvider)viewer.getContentProvider()).getElements(RepositoryView.this.getViewSite());
				for (int i = 0; i < rootNodes.length; i++) {
					TreeNode tn = (TreeNode) rootNodes[i];
					// Only branches for refreshed projects get their expansion restored; the
					// project is found through the nature of the branch's first child. In a full
					// rebuild every branch with children is restored.
					if(tn.hasChildren() && (total || (toRefresh != null && !toRefresh.isEmpty() && toRefresh.containsKey(tn.getChildren()[0].getRMWNature().getProvider().getProjectName(tn.getChildren()[0].getRMWNature().getProject()))))) {
						restoreExpanded(tn, getPath(rootNodes[i]), expanded, selected);
					}
				}
				// Values are the nodes found by restoreExpanded for recorded paths; keys with no
				// match keep null and are skipped. The current selection is added to them.
				Vector sel = new Vector(1,1); 
				for(Iterator it = selected.values().iterator(); it.hasNext();) {
					Object value = it.next();
					if(value instanceof TreeNode && value != null) {
						sel.add(value);
					}
				}
				Object [] currentSelected =  ((IStructuredSelection)viewer.getSelection()).toArray();
				for(int i=0; i < currentSelected.length; i++) {
					sel.add(currentSelected[i]);
				}
				
				viewer.setSelection(new StructuredSelection(sel.toArray()), true);
				
				// Projects that changed during this refresh trigger another pass before redrawing
				// resumes.
				if(projectsToRefresh != null && !projectsToRefresh.isEmpty()) {
					 BusyIndicator.showWhile(null, new RefreshContents(projectsToRefresh));
				}
				
				viewer.getTree().setRedraw(true);
				viewer.getTree().update();
			}
		}
		
	
		/**
		 * Walks down from a root node, rebuilding and expanding it when its path was expanded and
		 * recording it when its path was selected. Child paths append "_" and the child's name,
		 * taken from the Name attribute of object nodes, then the browser node name, then the
		 * TreeNode name; recursion only goes into children whose path was expanded.
		 */
		private void restoreExpanded(TreeNode node, String _path, Vector expanded, HashMap selected) {
			TreeNode[] children = new TreeNode[0];
			RMWNature rmwNature = null;
			try {				
					rmwNature = node.getRMWNature();
					if (rmwNature != null) {
				     rmwNature.getRepository();
				    }
				    
				    if(expanded.contains(_path)) {
				        node.updateNodesChildren();
						viewer.setExpandedState(node, true);
					}
				    
				    if(selected.containsKey(_path)) {
				    	selected.put(_path, node);
				    }
				    
				    if(node.hasChildren()) {
				    	children = node.getChildren();
					}
					for(int i=0; i < children.length; i++) {
						String childName = null;
			    		if(children[i].getNode()instanceof RepositoryBrowserObjectNode){
			    			childName = ((RepositoryBrowserAbstractObjectNode)children[i].getNode()).getStringAttr("Name");
			    		}
						if(childName == null) {
				    		childName = children[i].getNode().getName();
			    		}			    		
			    		if(childName == null) {
			    			childName = children[i].name;
			    		}			    		
			    		if(childName != null) {
							String path = new StringBuffer(String.valueOf(_path)).append("_").append(childName).toString();
							if(expanded.contains(path)) {
								restoreExpanded(children[i] , path, expanded, selected);
							}
							if(selected.containsKey(path)) {
								selected.put(path, children[i] );
							}
			    		}
					}
				
			} catch (Exception e) {
				RMWEclipsePlugin.log(e);
			} 
		}
		
		/**
		 * Joins names from the top down with "_", stopping at the first ancestor whose node is
		 * null or whose name is null or empty. Nodes named A, B and C from the top give "A_B_C".
		 * Object nodes use their Name attribute, other nodes their browser node name.
		 */
		private String getPath(Object _node) {
			if (_node != null && _node instanceof TreeNode) {
				TreeNode tn  = (TreeNode)_node;
			
				String path = null;
				RMWNature rmwNature = null;
				
				try {
					try {
						rmwNature = tn.getRMWNature();
					} catch (Exception e) { RMWEclipsePlugin.log(e); }

					
					if (rmwNature != null) {
						rmwNature.getRepository();
					}
									
					if(tn.getNode()instanceof RepositoryBrowserObjectNode){
						path = ((RepositoryBrowserAbstractObjectNode)tn.getNode()).getStringAttr("Name");
					}
					
					if(path == null) {
						path = tn.getNode().getName();
					}
						
					for(;tn != null; tn = tn.getParent()) {
						
						TreeNode parent = tn.getParent();
						if(parent == null)
							return path;
						
						RepositoryBrowserNode rbnParentNode = (RepositoryBrowserNode)parent.getNode();
						if(rbnParentNode == null)
							return path;
						
						String parentName = null;
						if(rbnParentNode instanceof RepositoryBrowserObjectNode){
							parentName = ((RepositoryBrowserAbstractObjectNode)rbnParentNode).getStringAttr("Name");
						}
						
						if(parentName == null) {
							parentName = rbnParentNode.getName();
						}
						
						if(parentName == null || parentName.equals("")) {
							return path;
						}

						path = new StringBuffer(parentName).append("_").append(path).toString();
					}
				} catch (RepositoryBrowserException e) {
					RMWEclipsePlugin.log(e);
				} catch (Exception e) {
					RMWEclipsePlugin.log(e);
				}
				return path;
			}
			return null;
		}
	}
	
	/**
	 * Tries to synchronize the selection with the actual activated 
	 * editor.
	 */
	public void setSelectionFromEditor(IWorkbenchPartReference ref) {
		
		// While the view is hidden or refreshing, the editor reference is only remembered;
		// partVisible replays it.
		if (!isLinkedToEditor()) {
			 return; 
		}
		
		if (ref != null && ref instanceof IWorkbenchPartReference) {
			IWorkbenchPart part = ref.getPart(false);
			if (part  != null && part instanceof IEditorPart) {
				if(hold) {
					lastEditorRef = ref;
					return;
				}
				setSelectionFromEditor((IEditorPart)part);
			}
		}
	}	
	
	/**
	 * Tries to synchronize the selection with the actual activated 
	 * editor.
	 */
	public void setSelectionFromEditor(IEditorPart part) {
		
		// Selects the node for the editor's file. When the file is not yet indexed, the tree is
		// expanded just far enough for addChild to register it, then the indexed node's parent is
		// expanded and the node selected and revealed.
		Object file = RMWModel.getRMWModel().checkEditorInput(part);
		IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(file);
		
		if (file == null) {
			return;
		}
		
		if (RMWModel.getRMWModel().getRMWNature(file) == null) {
			return;
		}
		
		
		if (!nodesHash.hasNodeByFile(file)) {
			try {
			TreeNode[] rootNodes = null;
			if (((ViewContentProvider)viewer.getContentProvider()).getElements(getViewSite()) instanceof TreeNode[]) {
			    rootNodes = (TreeNode[])((ViewContentProvider)viewer.getContentProvider()).getElements(getViewSite());
			} else return;
			
			rootLoop:
			for(int i = 0; i < rootNodes.length; i++) {
				if (rootNodes[i].hasChildren()) {
					if (!altLayout) {
				    // In entity layout the entity nodes sit under the first child of each
				    // workspace branch; the entity whose name matches RMWUtil.getObjectType of the
				    // file extension is rebuilt, which registers its legacy objects.
				    if (rootNodes[i].getChildren()[0].hasChildren()) {
					TreeNode[] rmwProjectRootNodes = rootNodes[i].getChildren()[0].getChildren();
				   
			    	for(int j=0; j < rmwProjectRootNodes.length; j++) {
			    		if (rmwProjectRootNodes[j].getNode() instanceof RepositoryBrowserEntityNode) {
			    			RMWNature rmwNature = ((RMWEclipseRepositoryBrowserContentProvider)((RepositoryBrowserNode)rmwProjectRootNodes[j].getNode()).getContentProvider()).getRmwnature() ;
			    			if (rmwNature.equals(provider.getRMWNature(file)) && ((RepositoryBrowserEntityNode)rmwProjectRootNodes[j].getNode()).getEntity().getName().equals(RMWUtil.getObjectType(provider.getFileExtension(file)))) {
			    				//refresh for lazy initialization in update mode
			    				rmwProjectRootNodes[j].updateNodesChildren();
			    				break rootLoop;
			    			}
			    		}
			    	}
			    }
					} else if(rootNodes[i].name.equals(provider.getProjectName(file))) {
							// In resource layout each path segment is matched to a folder node by
							// name, descending one level per segment and stopping at the first
							// segment with no matching folder.
							String[] segments = provider.getProjectRelativePath(file).segments();
							TreeNode currentTNode = rootNodes[i];
							// walking down the folders expands them, which registers their files
			        		if(segments != null) {
								segmentLoop:
									for(int k=0; k < segments.length; k++) {
										
											TreeNode[] children = currentTNode.getChildren();
											
											for(int l=0; l < children.length; l++) {
												
												
												if(children[l].name.equals(segments[k]) && (children[l].getNode() instanceof RepositoryBrowserResourceNode) &&
														((RepositoryBrowserResourceNode)children[l].getNode()).getType() == RepositoryBrowserResourceNode.FOLDER) {
													
													currentTNode = children[l];
													
													continue segmentLoop;
												}
											
											}
											// no folder matches this segment
											break;
									}
			        		}
					}
				}
			  }
			} catch (LegacyException e) {
				RMWEclipsePlugin.log(e);
			}
		}
		
		
		
		TreeNode nodeToSelect = nodesHash.getNodeByFile(file);
		if (nodeToSelect != null) {
			
			// Expanding the parent makes the node visible before the selection is set and
			// revealed.
			viewer.setExpandedState(nodeToSelect.getParent(), true);
			
			Object[] toSel = {nodeToSelect};
			StructuredSelection selection = new StructuredSelection(toSel);
			viewer.setSelection(selection, true);
		}
		
				
	}

	/**
	 * Index from a file object to the TreeNode of the legacy object whose source is that file,
	 * filled by TreeNode.addChild. Only buildContents clears it.
	 */
	class NodesHash {
		private HashMap files = new HashMap();
		
		public NodesHash() {
			
		}
		
		public void clear() {
			files.clear();
		}
		
		public void putNodeByFile(TreeNode node, Object file) {
			files.put(file, node);
			
		}
		
		public TreeNode getNodeByFile(Object file) {
			if(files.containsKey(file)) {
				return (TreeNode)files.get(file);
			}
			return null;
		}
		
		public boolean hasNodeByFile(Object file) {
			return files.containsKey(file);
		}
	}
	
	public NodesHash getNodesHash() {
		return nodesHash;
	}
	
	/**
	 * Default filter: every filterable entity whose flags include LEGACY; restoreState may replace
	 * this afterwards.
	 */
	private void  initFilters() {
		Object [] filterElements = filtersContentProvider.getElements(null);
		try {
			ERDModel erdModel = RntEngine.getRntEngine().getERDModel();
			filterSelection.clear();
			for (int i = 0; i<filterElements.length; i++) {
				if ((erdModel.getEntityFlag("LEGACY") & erdModel.getEntity((String)filterElements[i]).getFlags()) != 0) {
					filterSelection.add(filterElements[i]);
				} 	
			}
		} catch (LegacyException e) {
			RMWEclipsePlugin.log(e);
		}	
	}
	
	/**
	 * Stores the linking flag, the layout and one 1 or 0 entry per filterable entity name, the
	 * same keys restoreState reads back.
	 */
	public void saveState(IMemento memento) { 
		memento.putInteger("Link_Repository_View_to_Editor", fLinkedToEditor ? 1 : 0);
		memento.putInteger("layout", altLayout ? 1 : 0);
		Object [] filterElements = filtersContentProvider.getElements(null);
		for (int i = 0; i<filterElements.length; i++) {
			memento.putInteger((String)filterElements[i], filterSelection.contains((String)filterElements[i]) ? 1 : 0);
		}
	}
	
	/**
	 * A missing memento or a missing key keeps the current value, so defaults from the preference
	 * store and initFilters remain. For example, a memento marking only one entity with 1 keeps
	 * the legacy defaults.
	 */
	private void restoreState(IMemento memento) { 
		if (memento == null) {
			return;
		}
		
		Integer val = memento.getInteger("Link_Repository_View_to_Editor");
		if (val!= null) {
		    fLinkedToEditor = val.intValue() != 0;
		}
		val = memento.getInteger("layout");
		if (val!= null) {
		   altLayout = val.intValue() != 0;	
		}
		
		Object [] filterElements = filtersContentProvider.getElements(null);
		AbstractCollection selected = new ArrayList();
		for (int i = 0; i<filterElements.length; i++) {
			val = memento.getInteger((String)filterElements[i]);
			if (val!= null && val.intValue() == 1) {
				selected.add(filterElements[i]);
			}
		}	
		// only if more than one entity remains selected
		if (selected.size() > 1) {
			filterSelection.clear();
			filterSelection.addAll(selected);
		}
	}
	
	/**
	 * 
	 * Sets and executes a query predefined in repository.options.xml
	 *  
	 */
	class PredefinedSearch {
		/**
		 * Holds the search prepared for one node: setCriterion runs when the context menu opens,
		 * and runQuery later checks the same node is still the single selection before running.
		 */
		private String searchDescription;
		private String scopeDescription;
		private String criterionDescription;
		private SearchQueryData data;
		private  ClipperSearchQuery query;
		private TreeNode tnode, parentObjectNode;
		private String hcModelName;
		private short scope;
		private boolean userDefinesScope;
		private HashMap scopeSet = new HashMap();
		private HashMap scopeConstants = new HashMap();
		
		public PredefinedSearch () {
			
		}
		
		/**
		 * Sets search criterion and scope using options file description 
		 */
		private boolean setCriterion(TreeNode tn) {
			// Resets all state, then looks up the SEARCH element for this node's model, parent and
			// entity in a copy of the MODELS subtree, so filling in templates never changes
			// repositoryOptionsDoc. Returns false for non-object nodes, when no SEARCH matches or
			// when no scope is defined.
			try {
			 tnode = tn; //keep node for which the query processed
			 parentObjectNode = null; 
			 searchDescription = "";
			 query =null;
			 hcModelName = null;
			 scope = 0; // invalid value
			 userDefinesScope = false;
			 
			//duplicate all options for manipulations
			 Document searchDoc = dbuilder.newDocument();
	         searchDoc.appendChild(searchDoc.importNode(XPathAPI.selectSingleNode(repositoryOptionsDoc,"//MODELS"),true)); 
	         //for convinience remove redundant text nodes
	         removeTextNodes(searchDoc);
		//create and initialize search object	
			 data = new SearchQueryData();
			//add search scope description	
			 scopeConstants.clear();
			 scopeConstants.put(RMWEclipsePlugin.getResourceString("RepositoryView_setCriterion_scopeConstants_Workspace"), new Short(SearchQueryData.SCOPE_WORKSPACE));
			 scopeConstants.put(RMWEclipsePlugin.getResourceString("RepositoryView_setCriterion_scopeConstants_resources"), new Short(SearchQueryData.SCOPE_SELECTED_RESOURCES));
			 scopeConstants.put(RMWEclipsePlugin.getResourceString("RepositoryView_setCriterion_scopeConstants_projects"), new Short(SearchQueryData.SCOPE_ENCLOSING_PROJECTS));
		//reset the scope fields
			 scopeDescription = null;
			 scopeSet.clear(); 
			 scopeDescription = null;
			 
			 String nodeTag= null; 
			 String parentTag = null;
			 
			 if (!(tn.getNode() instanceof RepositoryBrowserObjectNode))
				  return false;
				
			 if (searchDoc == null) return false;
			 nodeTag = ((RepositoryBrowserAbstractObjectNode)tn.getNode()).getEntity().getName(); // get node class 
			 ((RepositoryBrowserAbstractObjectNode)tn.getNode()).getStringAttr("Name"); //get name
			
			 parentObjectNode = tnode.getParent();
			 while (parentObjectNode != null && !(parentObjectNode.getNode() instanceof RepositoryBrowserAbstractObjectNode))
				  parentObjectNode = parentObjectNode.getParent();
			 
		    // The model name comes from the nearest object ancestor when it has one, otherwise
		    // from the node itself.
		    if (parentObjectNode != null && parentObjectNode.hcModelName!= null)
		      hcModelName = parentObjectNode.hcModelName;
		    else 
		      hcModelName = tnode.hcModelName;	
		    
		   	  // The parent tag is the parent's entity name for object and entity parents and the
		   	  // relation name for relation parents; any other parent leaves it null.
		   	  if (tn.getParent().getNode() instanceof RepositoryBrowserObjectNode) {
			  	parentTag = ((RepositoryBrowserAbstractObjectNode)tn.getParent().getNode()).getEntity().getName(); 
		      } else if (tn.getParent().getNode() instanceof RepositoryBrowserEntityNode) {
			  	parentTag=((RepositoryBrowserEntityNode)tn.getParent().getNode()).getEntity().getName();
		      } else if (tn.getParent().getNode() instanceof RepositoryBrowserRelationNode) {
			  	parentTag=((RepositoryBrowserRelationNode)tn.getParent().getNode()).getERDRelation().getName();
			  }
		   	 
		   	//selects predefined search	
		   	 Node predefinedCase = XPathAPI.selectSingleNode(searchDoc,new StringBuffer("//MODEL[@Name='").append(hcModelName).append("']/CASE/*[@Name='").append(parentTag).append("']/*[@Name='").append(nodeTag).append("']//SEARCH").toString());		   
		     if (predefinedCase==null) {
			     return false;
		     }
		     // Only Clipper searches are prepared; any other Type reaches the final return with no
		     // criterion set, and runQuery then does nothing.
		     if (predefinedCase.getAttributes().getNamedItem("Type").getNodeValue().equalsIgnoreCase("Clipper")) {
		     	 data = new SearchQueryData();
		     	 // Scope processing
			     NodeList scopes = XPathAPI.selectNodeList(predefinedCase,".//SCOPE/*"); 
				 // Exactly one SCOPE child fixes the scope; two or more make the user pick from a
				 // submenu; none is logged and rejects the search.
				 if (scopes.getLength() != 1) {
					 if (scopes.getLength() <= 1) { // should be at leat 2 scopes if we can define it
					   RMWEclipsePlugin.log(RMWEclipsePlugin.getResourceString("RepositoryView_setCriterion_logmsg")); //$NON-NLS-1$
					     return false; 
			         }
					userDefinesScope = true;
					for(int i=0; i < scopes.getLength(); i++) {
						scopeSet.put(
								scopes.item(i).getAttributes().getNamedItem("Description").getNodeValue(),
								(Short)scopeConstants.get(scopes.item(i).getAttributes().getNamedItem("Value").getNodeValue())
						);
					}
				 } else {
					 userDefinesScope = false;
					 scope = ((Short)scopeConstants.get(scopes.item(0).getAttributes().getNamedItem("Value").getNodeValue())).shortValue(); //$NON-NLS-1$
			      	 scopeDescription = scopes.item(0).getAttributes().getNamedItem("Description").getNodeValue();//$NON-NLS-1$
				 };
		     	//Criterion processing
				 criterionDescription = XPathAPI.selectSingleNode(predefinedCase,".//CRITERION/@Description").getNodeValue();
				// retrieve attribute names and values
				 data.ModelNode =  XPathAPI.selectSingleNode(searchDoc,new StringBuffer("//MODEL[@Name='").append(hcModelName).append("']").toString());
				 // Template elements are resolved in this copied document. Every "Attr" in Replace
				 // becomes the node's AttrName value, then the optional Regex/Replacement runs,
				 // and the result goes into Value. Example: Replace "CALL Attr" with Name "PAY01"
				 // gives "CALL PAY01". The attribute value is inserted literally.
				 NodeList toReplace = XPathAPI.selectNodeList(predefinedCase, ".//*[@Value='Template']");
				 for (int i=0; i<toReplace.getLength(); i++) {
					 Node nReplace=null;
					 Node nAttrName=null;
					 Node nRegex=null;
					 Node nReplacement=null;
					 
					 String attrValue = null;
					 String newValue = null;
					 String replace = null;
					 String regex = null;
					 String replacement = null;
					 String attrName = null;
					 
					 nReplace =  XPathAPI.selectSingleNode(toReplace.item(i),"@Replace");
					 nAttrName=  XPathAPI.selectSingleNode(toReplace.item(i),"@AttrName");
					 nRegex =    XPathAPI.selectSingleNode(toReplace.item(i),"@Regex");
					 nReplacement =  XPathAPI.selectSingleNode(toReplace.item(i),"@Replacement");
					 
					 if (nReplace!= null) {
					   replace = XPathAPI.selectSingleNode(toReplace.item(i),"@Replace").getNodeValue();
					 }
					 if (nAttrName!=null) {
					     attrName = XPathAPI.selectSingleNode(toReplace.item(i),"@AttrName").getNodeValue();
					 }
					 if (nRegex!=null) {
					    regex=   XPathAPI.selectSingleNode(toReplace.item(i),"@Regex").getNodeValue();
					 }
					 if (nReplacement!=null) {
					    replacement=   XPathAPI.selectSingleNode(toReplace.item(i),"@Replacement").getNodeValue();
					 }
					 
					 attrValue = ((RepositoryBrowserAbstractObjectNode)tn.getNode()).getStringAttr(attrName);
					 if (attrValue != null){
						 newValue = replace.replace("Attr", attrValue);
						 // With several template elements the description reflects the last one,
						 // built from the criterion description and the final value, for example
						 // "Calls to" and "CALL PAY01" give "Calls to CALL PAY01".
						 searchDescription = new StringBuffer(String.valueOf(criterionDescription)).append(" ").append(attrValue).toString();
					 //remove from the document
						 toReplace.item(i).getAttributes().removeNamedItem("Replace");
						 toReplace.item(i).getAttributes().removeNamedItem("AttrName");
						 if (regex!= null && replacement!= null) {
						  newValue = newValue.replaceAll(regex,replacement); 
						 //remove from the document	
						 toReplace.item(i).getAttributes().removeNamedItem("Regex"); 
						 toReplace.item(i).getAttributes().removeNamedItem("Replacement");
						 }
						 toReplace.item(i).getAttributes().getNamedItem("Value").setNodeValue(newValue);
						 searchDescription = new StringBuffer(String.valueOf(criterionDescription)).append(" ").append(newValue).toString();
					}
				 } 
				data.Criterion = XPathAPI.selectSingleNode(predefinedCase, ".//CRITERION");
				return true;
		     }
			} catch (Exception e) {
				RMWEclipsePlugin.log(e);
			}
			// Also reached after a logged exception or for non-Clipper searches.
			return true;
		}
		/**
		 * Tells wether scope defenition is required by user.
		 * @return 'true' iff user defines scope
		 */
		public boolean needDefineScope() {
			return userDefinesScope;
		}
		
		/**
		 * Sets search scope.
		 */
		public void setScope(short _scope ) {
			scope = _scope;
		}
		/**
		 * Returns scope names suggested for user defenition
		 * @return map of scope descriptions to scope values
		 */
		public HashMap getScopeSet() {
			return scopeSet;
		}
		/**
		 * Tells wether search creterion is set
		 * @return 'true' iff criterion is set
		 */
		public boolean criterionIsSet() {
			if (data.Criterion != null) {
				return true;
			}
			return false;
		}
		public void setScopeDescription(String _description) {
			scopeDescription = _description;
		}
		
		/**
		 * Removes text children at each level, then recurses into the remaining children, so
		 * whitespace between elements does not appear as child nodes.
		 */
		private void removeTextNodes(Node xNode) {
			NodeList children = xNode.getChildNodes();
			for (int i = 0; i<children.getLength(); i++) {
				if (children.item(i).getNodeType()== 3) {// text node
				  xNode.removeChild(children.item(i));
				}
			}	
			children = xNode.getChildNodes();
			for (int i = 0; i<children.getLength(); i++)
				removeTextNodes(children.item(i));
		}
		
		
		/**
		 * Runs only for the node prepared by setCriterion and only when a criterion exists. It
		 * collects every project that has a nature and a repository, sets the chosen scope, adds
		 * the nearest object ancestor's resource when the scope is the selected resources, and
		 * starts a ClipperSearchQuery through the search UI.
		 */
		public void runQuery() {
			try {
			  IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
			//do the query only for the curretly selected element
			// userdefined search or parameterized search only apply for single selection
			  if (selection == null ||  selection.size() != 1) return;
			  TreeNode selectedNode = (TreeNode) selection.getFirstElement();
			  if (!tnode.equals(selectedNode) || data.Criterion== null) return;
			  HCModel hcModel = null;
			  hcModel = HCEngine.HCOpenModel(hcModelName);
			  if (hcModel==null) return;
			  Vector vProjects = RMWModel.getRMWModel().getAllEclipseProjects();
			  List arrProjectData = new ArrayList();
			  for(int i=0; i < vProjects.size(); i++) {
					if(vProjects.get(i) != null) {
						Object project = vProjects.get(i);
						SearchQueryData.ProjectInformation objProjectInfo = data.new ProjectInformation();
						objProjectInfo.qNature = RMWModel.getRMWModel().getRMWNature(project);
						if (objProjectInfo.qNature != null) {
							objProjectInfo.qRepository = objProjectInfo.qNature.getRepository();
							if (objProjectInfo.qRepository != null) {
								arrProjectData.add(objProjectInfo);
							}
						}
					}
			    }
			 // set the scope - like in editor
			 data.SearchScope = scope;
			 data.ProjectData = (SearchQueryData.ProjectInformation[])(arrProjectData.toArray(new SearchQueryData.ProjectInformation[arrProjectData.size()]));
		     data.SelectedResources = new ArrayList();
		     data.Attributes = new ArrayList();
		     // scope 3 is the resources scope
		     if (scope == SearchQueryData.SCOPE_SELECTED_RESOURCES)
		       data.SelectedResources.add(parentObjectNode.getResource());
		  
		  // create Clipper query
		     NewSearchUI.activateSearchResultView();
		     data.ScopeDescription = scopeDescription;
		     data.QueryDescription = searchDescription;
		     data.HcModel = hcModel;
		     ClipperSearchQuery wsJob = new ClipperSearchQuery(data);
		     NewSearchUI.runQuery(wsJob);
			} catch (Exception e) {
				RMWEclipsePlugin.log(new StringBuffer(String.valueOf(RMWEclipsePlugin.getResourceString("RepositoryView_runQuery_Exception_logmsg"))).append(e).toString());//$NON-NLS-1$
			}
		  }
	}

	/**
	 * Shows the entity description, node name and icon, an editable Description text and a table
	 * of statistic attributes. Apply and OK both write the Description back to the repository.
	 */
	static class PropertiesDialog extends Dialog {
		
		private TreeNode selectedNode;
		private Table table;
		private Text text;
		Button apply;
	
		/**
		 * Window.setDefaultImage is static in JFace, so it sets the default image of every window
		 * opened later. create() builds the shell and contents here, so the node's properties and
		 * values must already be filled.
		 */
		protected PropertiesDialog(RepositoryView view, Shell parentShell, TreeNode _selectedNode) {
			super(parentShell);
			selectedNode = _selectedNode;
			Window.setDefaultImage(RMWEclipsePlugin.getDefault().getImage("RepositoryView.bmp"));
			create();
			getShell().setBounds(450,200,370,500);
			getShell().setText(
					new StringBuffer(String.valueOf(RMWEclipsePlugin.getResourceString("RepositoryView_properties_title"))).append(" ")
					.append( ((HashMap)selectedNode.properties.get("Entity")).get("Description"))
					.append(" ").append(selectedNode.name)
					.toString());
		}
		/**
		 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
		 */
		protected Control createDialogArea(Composite parent) {
			Composite container = (Composite) super.createDialogArea(parent);
			container.setLayout(new FormLayout());
			container.setSize(360,390);
			
			Label label = new Label(container, SWT.NONE);
			FormData formData = new FormData();
			formData.height = 20;
			formData.width = 100;
			formData.bottom = new FormAttachment(0, 30);
			formData.top = new FormAttachment(0, 10);
			formData.right = new FormAttachment(0, 250);
			formData.left = new FormAttachment(0, 150);
			label.setLayoutData(formData);
			// Needs the "Entity" entry, which initPropertiesList adds only when the entity has a
			// Name attribute.
			label.setText((String)((HashMap)selectedNode.properties.get("Entity")).get("Description"));
			
			Label label2 = new Label(container, SWT.NONE);
			FormData label2Data = new FormData();
			label2Data.height = 20;
			label2Data.width = 150;
			label2Data.bottom = new FormAttachment(0, 55);
			label2Data.top = new FormAttachment(0, 35);
			label2Data.right = new FormAttachment(0, 300);
			label2Data.left = new FormAttachment(0, 150);
			label2.setLayoutData(label2Data);
			label2.setText(selectedNode.name);
			
			// The font is created here, so it is disposed with the label.
			final Font font = new Font(null, "", 8, SWT.BOLD);
			label2.setFont(font);
			label2.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) {
					font.dispose();
				}
			});
			
			
			Label label3 = new Label(container, SWT.NONE);
			label3.setImage(RMWEclipsePlugin.getDefault().getImage(new StringBuffer("Repository/").append(((HashMap)selectedNode.properties.get("Entity")).get("Name")).append(".gif").toString()));
			
			FormData label3Data = new FormData();
			label3Data.height = 30;
			label3Data.width = 30;
			label3Data.bottom = new FormAttachment(0, 40);
			label3Data.right = new FormAttachment(0, 130);
			label3Data.top = new FormAttachment(0, 10);
			label3Data.left = new FormAttachment(0, 100);
			label3.setLayoutData(label3Data);
		
			
			Label label4 = new Label(container, SWT.NONE);
			FormData label4Data = new FormData();
			label4Data.height = 15;
			label4Data.width = 100;
			label4Data.bottom = new FormAttachment(0, 65);
			label4Data.top = new FormAttachment(0, 50);
			label4Data.right = new FormAttachment(0, 115);
			label4Data.left = new FormAttachment(0, 15);
			label4.setLayoutData(label4Data);
			label4.setText(RMWEclipsePlugin.getResourceString("RepositoryView_createDialogArea_label4_setText"));
			
			text = new Text(container, SWT.MULTI|SWT.BORDER);
			FormData textData = new FormData();
			textData.bottom = new FormAttachment(0, 170);
			textData.top = new FormAttachment(0, 70);
			// The right edge uses the container width set above: 360 minus twice the border width.
			textData.right = new FormAttachment(0, container.getSize().x - 2*container.getBorderWidth());
			textData.left = new FormAttachment(0, 5);
			text.setLayoutData(textData);
			// Requires setProperties to have run, since the text comes from the Value entry.
			text.setText((String)((HashMap)selectedNode.properties.get("Description")).get("Value"));
			text.addModifyListener(new ModifyListener() {
			        public void modifyText(org.eclipse.swt.events.ModifyEvent e) {
			        	apply.setEnabled(true);
					}
				});
			
			
			
			
			Label label5 = new Label(container, SWT.NONE);
			FormData label5Data = new FormData();
			label5Data.height = 15;
			label5Data.width = 100;
			label5Data.bottom = new FormAttachment(0, 195);
			label5Data.top = new FormAttachment(0, 180);
			label5Data.right = new FormAttachment(0, 115);
			label5Data.left = new FormAttachment(0, 15);
			label5.setLayoutData(label5Data);
			label5.setText(RMWEclipsePlugin.getResourceString("RepositoryView_createDialogArea_label5_setText"));
			
			table = new Table(container, SWT.BORDER);
			FormData tableData = new FormData();
			tableData.bottom = new FormAttachment(100, -5);
			tableData.right = new FormAttachment(0, container.getSize().x - 2*container.getBorderWidth());
			tableData.top = new FormAttachment(0, 200);
			tableData.left = new FormAttachment(0, 5);
			table.setLayoutData(tableData);
			
			table.setLinesVisible(true);
			table.setHeaderVisible(true);
			
			TableColumn col1 = new TableColumn(table, SWT.NONE);
			col1.setWidth(180);
			col1.setText(RMWEclipsePlugin.getResourceString("RepositoryView_createDialogArea_col1_setText"));
			
			TableColumn col2 = new TableColumn(table, SWT.NONE);
			col2.setWidth(170);
			col2.setText(RMWEclipsePlugin.getResourceString("RepositoryView_createDialogArea_col2_setText"));
		    Iterator it = selectedNode.properties.keySet().iterator();
		    int i = 0;
			
		    while (it.hasNext())
		    {
		    	Object attr = it.next();
		    	// Only entries with Kind Statistic become rows; the Entity and Description entries
		    	// feed the header and text box instead.
		    	if (((HashMap)selectedNode.properties.get(attr)).containsKey("Kind") && ((String)((HashMap)selectedNode.properties.get(attr)).get("Kind")).equals("Statistic")) {
					TableItem item = new TableItem(table, SWT.NONE);
					item.setText(new String [] { (String)((HashMap)selectedNode.properties.get(attr)).get("Description"), (String)((HashMap)selectedNode.properties.get(attr)).get("Value")} );
					i++;
		    	}
		    }
		    
			return container;
		}
		
		/**
		 * Writes the text into the Description attribute of the object found by entity and Name,
		 * under the node's repository. Dialog.buttonPressed closes the dialog only for OK and
		 * Cancel, so Apply writes and keeps it open.
		 */
		protected void buttonPressed(int buttonId) {
				
			// 10 is the Apply button
			if (buttonId == 10 || buttonId == Dialog.OK) {
				try {
		        	Repository rep = selectedNode.getContentProvider().getValidRepository();
					boolean resetRepository = false;
					if (!RntEngine.getRntEngine().isCurrentRepository(rep)) {
						RntEngine.getRntEngine().setRepository(rep);
						resetRepository = true;
					}
					try {
		        	IRntObject o = rep.FindObject(((RepositoryBrowserAbstractObjectNode)selectedNode.getNode()).getEntity().getName(),
									((RepositoryBrowserAbstractObjectNode)selectedNode.getNode()).getStringAttr("Name"));
		    	    o.Edit();
		    	    o.setStringAttr("Description", text.getText());
		    	    o.Post();
		    	    o.Close();
					} finally {
		    	    if (resetRepository) {
		    	    	RntEngine.getRntEngine().resetRepository();
		    	    }
					}
				} catch (LegacyException e) {
				 RMWEclipsePlugin.log(e);
				}
			 }
			super.buttonPressed(buttonId);
		}
		
		protected void createButtonsForButtonBar(Composite parent) {
			// Apply starts disabled; the text box's modify listener enables it.
			apply = createButton(parent, 10, RMWEclipsePlugin.getResourceString("RepositoryView_createButtonsForButtonBar_Apply"), false);
			apply.setEnabled(false);
			createButton(parent, Dialog.OK,    IDialogConstants.OK_LABEL,     true);
			createButton(parent, Dialog.CANCEL, IDialogConstants.CANCEL_LABEL, false);
		}
		protected Point getInitialSize() {
			return new Point(370, 500);
		}
	}
	/* 	
	 * Initialize different xml documents required by the view
	 */	
	private void initDocuments() {
		// Loads the three documents used by the view: global options, entity properties from
		// Model/Repository/Repstry.xml under the rescue directory, and repository.options.xml from
		// the plugin bundle. Any failure is logged and leaves the remaining documents null.
		try {
            globalOptionsDoc = RMWGlobalOptions.getDocument();           
            DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
            dfactory.setNamespaceAware(true);
            try {
                // setFeature throws when the parser does not support a feature; the catch keeps
                // the builder usable anyway.
                dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // parser does not support these features
            }
            dbuilder = dfactory.newDocumentBuilder();
            
            // The leading "/" in the relative URL resolves the options file against the root of
            // the bundle URL.
            URL baseurl = Platform.find(Platform.getBundle("com.garvero.eclipse"), new Path("/"));
            URL repositoryOptionsURL =  new URL(baseurl,"/data/repository.options.xml"); 
            String repstryPath =new StringBuffer(String.valueOf(RCommonServ.GetRescueDir())).append(File.separator).append("Model").append(File.separator).append("Repository").append(File.separator).append("Repstry.xml").toString();
            InputStream repstryStream = new FileInputStream(repstryPath);
            try {
                repstryDoc = dbuilder.parse(repstryStream);
            } finally {
                repstryStream.close();
            }
            InputStream repositoryOptionsStream = repositoryOptionsURL.openStream();
            try {
                repositoryOptionsDoc = dbuilder.parse(repositoryOptionsStream);
            } finally {
                repositoryOptionsStream.close();
            }

		} catch (Exception e) {
			RMWEclipsePlugin.log(new StringBuffer(String.valueOf(RMWEclipsePlugin.getResourceString("RepositoryView_initDocuments_Exception_logmsg"))).append(e).toString()); //$NON-NLS-1$
		}
	}
}
