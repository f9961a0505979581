/*
 * Runs an Eclipse search that finds hypercode entities matching an XML criterion tree and adds
 * each hit to a ClipperSearchResult. run() picks repository objects by search scope and does all
 * repository work on the display thread through syncExec of small Runnable helpers.
 * SetRntRepository binds a project's repository to the shared RntEngine, GetRntQuery or
 * GetRntObject fetches objects, and FindPrograms opens each object's hypercode database.
 * FindInProgramNode then recurses through Folder nodes, FindInProgram enumerates entities of the
 * listed types, and CheckPredicate tests them with CheckString and CheckLong. Each project's
 * binding is reset after its objects are searched or when the user cancels.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.hypercode.HCDatabase;
import com.garvero.cedarbridge.hypercode.HCEngine;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCModel;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.hypercode.HCQuery;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.RntEngine;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.RMWModel;
import com.garvero.eclipse.model.RMWSystemFile;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Search query that matches hypercode entities against a criterion.
 */
public class ClipperSearchQuery implements ISearchQuery {
	/**
	 * Query and scope descriptions are only used to build the labels in getSingularLabel and
	 * getPluralPattern.
	 */
	private String queryDescription;
	private String scopeDescription;
	/**
	 * Supplies attribute types and relation ends to CheckPredicate; only the SearchQueryData
	 * constructor sets it.
	 */
	private HCModel hcModel; 
	/**
	 * Holds the criterion, scope, selected resources and per-project repository data that run()
	 * reads.
	 */
	private SearchQueryData queryData = null;
	
	/**
	 * Created lazily by getSearchResult, so reruns reuse the same result object.
	 */
	private ClipperSearchResult fResult;
	
	/**
	 * @param data Information used in searching for hypercodes
	 */
	public ClipperSearchQuery(SearchQueryData data) {
		this.queryDescription = data.QueryDescription;
		this.scopeDescription = data.ScopeDescription;
		this.hcModel = data.HcModel;
		this.queryData = data;
	}
	
	/**
	 * Constructs a new search query.
	 * @param queryDescription A description of the search query.
	 * @param scopeDescription A description of the search scope.
	 */
	public ClipperSearchQuery(String queryDescription, String scopeDescription) {
		// Only the labels are set here; queryData and hcModel, which run() and CheckPredicate
		// need, stay null.
		this.queryDescription = queryDescription;
		this.scopeDescription = scopeDescription;
	}
	
	/**
	 * {@inheritDoc}
	 * @see org.eclipse.search.ui.ISearchQuery#canRunInBackground()
	 */
	public boolean canRunInBackground() {
		// Returning false means the search framework should not run this query in the background.
		return false;
	}
	
	/**
	 * query and queryCount stay unset if the repository call fails, and EOF is set to true.
	 */
	private class GetRntQuery implements Runnable {
		/**
		 * Runs on the display thread. run() reads query, EOF and queryCount only after syncExec
		 * returns.
		 */
		SearchQueryData.ProjectInformation projectData;
		public GetRntQuery(SearchQueryData.ProjectInformation projData) {
			projectData = projData;
		}
		public Query query;
		public boolean EOF = false;
		public int queryCount;

		public void run() {
			try {			
				// The object type comes from the ObjectType attribute of the model node, so that
				// attribute must be present.
				query = this.projectData.qRepository.PrepareCollection(queryData.ModelNode.getAttributes().getNamedItem("ObjectType").getNodeValue(), "", "Name");
				queryCount = query.Count();
				EOF = query.EOF();
			} catch (RepositoryException ex) {
				RMWEclipsePlugin.log("SearchOperation failed: ", ex);
				// With EOF set, run() skips the FindPrograms loop. queryCount stays 0, so the
				// monitor gets a zero-work task.
				EOF = true;
			}
		}
	}	
	
	/**
	 * Looks up the one repository object named after a selected resource. Object stays null if
	 * nothing is found or the lookup fails, and run() then skips the resource without reporting
	 * work.
	 */
	private class GetRntObject implements Runnable {
		SearchQueryData.ProjectInformation projectData;
		Object file;
		public GetRntObject(SearchQueryData.ProjectInformation projData, Object file) {
			projectData = projData;
			this.file = file;
		}
		public IRntObject Object = null;

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			try {
				Object = projectData.qRepository.FindObject(queryData.ModelNode.getAttributes().getNamedItem("ObjectType").getNodeValue(), RMWModel.getRMWModel().getResourceName(file), "");
			} catch (RepositoryException ex) {
				RMWEclipsePlugin.log("SearchOperation failed: ", ex);
			}
		}
	}

	/**
	 * Has two modes. Built from a Query, each run handles the query's current object and then
	 * advances the cursor. Built from a single object, one run handles it and sets EOF. run()
	 * repeats it until EOF.
	 */
	private class FindPrograms implements Runnable {
		Query query;
		AbstractTextSearchResult searchResult;
		IRntObject fileObject;
		public SearchQueryData.ProjectInformation projectData;
		
		public FindPrograms(Query rntObject, AbstractTextSearchResult sr, SearchQueryData.ProjectInformation pdata) {
			query = rntObject;
			searchResult = sr;
			projectData = pdata;
		}
		public FindPrograms(IRntObject rntObject, AbstractTextSearchResult sr, SearchQueryData.ProjectInformation pdata) {
			fileObject = rntObject;
			searchResult = sr;
			projectData = pdata;
		}
		public boolean EOF = false;
		
		public void run() {
			try {
				IRntObject rntObject;
				// A null fileObject selects query mode.
				if (fileObject == null)
					rntObject = query.getObject();
				else
					rntObject = fileObject;

				if (rntObject != null) {
					try {
					// An object with an empty HyperCode attribute has no database to search, but
					// it is still closed and the cursor still advances.
					if (!rntObject.getStringAttr("HyperCode").equals("")) {
						// The database path is the workspace path, then the workspace name, then
						// the object's Hypercode attribute, joined with the platform separator.
						HCDatabase hcDb = HCEngine.HCOpenDatabase(projectData.qNature.getRMWWorkspacePath() + File.separator + projectData.qNature.getRMWWorkspaceName() + File.separator + rntObject.getStringAttr("Hypercode"), rntObject.getEntity().getName());
						if (hcDb != null) {
							try {
							FindInProgramNode(hcDb, queryData.Criterion, rntObject, searchResult, projectData);
							} finally {
							// Freed in finally, so the database is released even when a criterion
							// check throws.
							hcDb.Free();
							}
						}
					}
					} finally {
					// The repository object is closed on every run, after its database was
					// freed.
					rntObject.Close();
					}
				}
				// Only query mode advances a cursor. File mode ends after one run.
				if (fileObject == null) {
					query.MoveNext();
					EOF = query.EOF();
				} else {
					EOF = true;
				}
			} catch (RepositoryException ex) {
				// Any failure sets EOF, which ends run()'s do-while, so the rest of that project's
				// objects are skipped.
				RMWEclipsePlugin.log("SearchOperation failed: ", ex);
				EOF = true;
			} catch (HCException ex) {
				RMWEclipsePlugin.log("SearchOperation failed: ", ex);
				EOF = true;
			}
		}
	};

	/**
	 * Binds or unbinds a project's repository on the RntEngine singleton. run() flips Set to false
	 * and runs the same instance again to undo its own binding.
	 */
	private class SetRntRepository implements Runnable {
		SearchQueryData.ProjectInformation projectData;
		public boolean Set;
		public SetRntRepository(SearchQueryData.ProjectInformation projData, boolean set) {
			projectData = projData;
			Set = set;
		}

		public void run() {
			try {
				if (Set)
					RntEngine.getRntEngine().setRepository(projectData.qRepository);
				else 
					RntEngine.getRntEngine().resetRepository();
			} catch (RepositoryException ex) {
				RMWEclipsePlugin.log("SearchOperation failed: ", ex);
			}
		}
	};
	
	/**
	 * Shows a question dialog on the display thread and keeps the user's answer in yesPushed for
	 * the caller to read after syncExec.
	 */
	private class GUIThreadQDialog implements Runnable {
		GUIThreadQDialog() {
		}
		boolean yesPushed = false;
			public void run() {
				yesPushed = RMWUtil.displayQuestionDialog(RMWEclipsePlugin.getResourceString("clipper_cancel_seacrh"));
			}
		}


	/**
	 * {@inheritDoc}
	 * @see org.eclipse.search.ui.ISearchQuery#getSearchResult()
	 */
	public ISearchResult getSearchResult() {
		// The result and its updater are created once and reused by reruns.
		if (fResult == null) {
			fResult= new ClipperSearchResult(this);
			new ClipperSearchResultUpdater(fResult);
		}
		return fResult;
	}
	
	/**
	 * {@inheritDoc}
	 * @see org.eclipse.search.ui.ISearchQuery#getLabel()
	 */
	public String getLabel() {
		return RMWEclipsePlugin.getResourceString("ClipperSearchQuery_label");
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.ISearchQuery#canRerun()
	 */
	public boolean canRerun() {
		return true;
	}
	
	/**
	 * Fills the resource pattern with the query description as {0} and the scope as {1}.
	 */
	String getSingularLabel() {
		String[] args= new String[] { queryDescription, scopeDescription };
		return MessageFormat.format(RMWEclipsePlugin.getResourceString("ClipperSearchQuery_singularLabel"), args);  
	}
	
	String getPluralPattern() {
		// Passes the literal "{0}" as an argument so the result still holds a {0} placeholder for
		// a later formatting pass. The query description is quoted so it survives that second
		// pass.
		String[] args= new String[] { quote(queryDescription), "{0}", scopeDescription };
		return MessageFormat.format(RMWEclipsePlugin.getResourceString("ClipperSearchQuery_pluralPattern"), args);  
	}
	
	/**
	 * Escapes text for MessageFormat by doubling single quotes and wrapping '{' in quotes. For
	 * example, a'b{c becomes a''b'{'c.
	 */
	public static String quote(String string) {
		string= string.replaceAll("\\'", "''"); //$NON-NLS-1$ //$NON-NLS-2$
		string= string.replaceAll("\\{", "'{'"); //$NON-NLS-1$ //$NON-NLS-2$
		return string;
	}

	/**
	 * Searches one of three scopes: selected resources, the projects enclosing the selection, or
	 * every project in ProjectData. The returned MultiStatus never gets children, because failures
	 * are only logged.
	 */
	public IStatus run(IProgressMonitor monitor) {
		IStatus status = new MultiStatus("org.eclipse.search", 0, "status", null);
		try {
			// With a null criterion nothing is searched, and the monitor is simply marked done.
			if (this.queryData.Criterion != null) {		
				AbstractTextSearchResult searchResult = (AbstractTextSearchResult) getSearchResult();

				if (this.queryData.SearchScope == SearchQueryData.SCOPE_SELECTED_RESOURCES) {
					//Selected resources
					monitor.beginTask("", queryData.SelectedResources.size());

					outerloop:
					for (int i = 0; i < queryData.ProjectData.length; i++) {
						Iterator iter = queryData.SelectedResources.iterator();
						while (iter.hasNext()) {
							Object file = iter.next();
							IProjectInfoProvider pip = RMWModel.getRMWModel().getProjectProvider(file);
							String projectFileName = pip.getProjectName(this.queryData.ProjectData[i].qNature.getProject());
							String fileProjectName = pip.getProjectName(file);
							if (projectFileName.equals(fileProjectName)) {
								// The repository stays bound while this resource is looked up and
								// searched, and is reset right after.
								SetRntRepository setRnt = new SetRntRepository(this.queryData.ProjectData[i], true);
								Display.getDefault().syncExec(setRnt);
								GetRntObject getRnt = new GetRntObject(this.queryData.ProjectData[i], file);
								Display.getDefault().syncExec(getRnt);
								if (getRnt.Object != null) {
									FindPrograms findPrograms = new FindPrograms(getRnt.Object, searchResult, this.queryData.ProjectData[i]);
									Display.getDefault().syncExec(findPrograms);
									monitor.worked(1);
									// On cancel the binding is reset before leaving both loops, so
									// the engine is not left on this project's repository.
									if (monitor.isCanceled()) {
										setRnt.Set = false;
										Display.getDefault().syncExec(setRnt);
										break outerloop;
									}
								}
								setRnt.Set = false;
								Display.getDefault().syncExec(setRnt);
							}
						}
					}
				} else if (this.queryData.SearchScope == SearchQueryData.SCOPE_ENCLOSING_PROJECTS){
					// Only those projects that are involved in the selection.
					Set setData = new HashSet();
					for (int i = 0; i < this.queryData.ProjectData.length; i++) {
						Iterator iter = this.queryData.SelectedResources.iterator();
						while (iter.hasNext()) {
							Object file = iter.next();
							IProjectInfoProvider pip = RMWModel.getRMWModel().getProjectProvider(file);
							String projectFileName = pip.getProjectName(this.queryData.ProjectData[i].qNature.getProject());
							String fileProjectName = pip.getProjectName(file);
							if (projectFileName.equals(fileProjectName))
								setData.add(this.queryData.ProjectData[i]);
						}
					}

					outerloop:
					for (Iterator i = setData.iterator(); i.hasNext();) {
						SearchQueryData.ProjectInformation projectData = (SearchQueryData.ProjectInformation) i.next();
						SetRntRepository setRnt = new SetRntRepository(projectData, true);
						Display.getDefault().syncExec(setRnt);
						GetRntQuery getRnt = new GetRntQuery(projectData);
						Display.getDefault().syncExec(getRnt);
						// The monitor's task is restarted for each project, with that project's
						// object count as the total.
						monitor.beginTask("", getRnt.queryCount);
						if (!getRnt.EOF) {
							FindPrograms findPrograms = new FindPrograms(getRnt.query, searchResult, projectData);
							// Runs at least once because EOF was false. Each run handles one
							// object and moves the cursor.
							do {
								Display.getDefault().syncExec(findPrograms);
								monitor.worked(1);
								if (monitor.isCanceled()) {
									setRnt.Set = false;
									Display.getDefault().syncExec(setRnt);
									break outerloop;
								}
							} while (!findPrograms.EOF);
						}

						setRnt.Set = false;
						Display.getDefault().syncExec(setRnt);
					}
				} else {
					// Any other scope value searches every project in ProjectData.
					outerloop:
					for (int i = 0; i < this.queryData.ProjectData.length; i++) {
						SetRntRepository setRnt = new SetRntRepository(this.queryData.ProjectData[i], true);
						Display.getDefault().syncExec(setRnt);
						GetRntQuery getRnt = new GetRntQuery(this.queryData.ProjectData[i]);
						Display.getDefault().syncExec(getRnt);
						monitor.beginTask("", getRnt.queryCount);
						if (!getRnt.EOF) {
							FindPrograms findPrograms = new FindPrograms(getRnt.query, searchResult, this.queryData.ProjectData[i]);
							do {
								Display.getDefault().syncExec(findPrograms);
								monitor.worked(1);
								if (monitor.isCanceled()) {
									setRnt.Set = false;
									Display.getDefault().syncExec(setRnt);
									break outerloop;
								}
							} while (!findPrograms.EOF);
						}

						setRnt.Set = false;
						Display.getDefault().syncExec(setRnt);
					}
				}
			}
		} catch (Exception ex) {
			// Any exception ends the whole search. The status is still returned as if nothing
			// happened.
			RMWEclipsePlugin.log("SearchOperation execute() failed: ", ex);
		}
		monitor.done();
		return status;
	}
	
	/**
	 * Evaluates one criterion against one program's database. It lists entities of the criterion's
	 * ENTITY types, tests each one against the criterion's first predicate and adds a ClipperMatch
	 * for each entity that passes.
	 */
	private void FindInProgram(HCDatabase hcDb, Node lCriterion, IRntObject rntProgram, AbstractTextSearchResult searchResult, SearchQueryData.ProjectInformation projectData) throws HCException, RepositoryException {
		lCriterion.getAttributes().getNamedItem("Category").getNodeValue();
		String strName = lCriterion.getAttributes().getNamedItem("Name").getNodeValue();
		String strEntityTypes = "";
		try {
			
		// Entity type names are joined with '|'. For ENTITY children A and B, the loop builds
		// "|A|B" and substring(1) gives "A|B". With no ENTITY child, substring(1) on the empty
		// string throws StringIndexOutOfBoundsException.
		NodeList xList = XPathAPI.selectNodeList(lCriterion, "./ENTITY");
			for (int i = 0; i < xList.getLength(); i++) {
				strEntityTypes = strEntityTypes + "|" + xList.item(i).getAttributes().getNamedItem("Name").getNodeValue();
			}
			strEntityTypes = strEntityTypes.substring(1);
			HCQuery hcQuery = hcDb.FileEntities("", strEntityTypes);
			try {
			while (!hcQuery.EOF()) {
				HCObject hcObject = hcQuery.getObject();
				try {
				// Only the first REL, ATTR or COND child in document order is tested. With none,
				// CheckPredicate gets null and every entity matches.
				if (CheckPredicate(hcObject, 
					XPathAPI.selectSingleNode(lCriterion, "./REL|./ATTR|./COND"))) {
					HashMap AttrsAndValues = new HashMap();
					// The source object that holds the entity, which may be the program object
					// itself.
					IRntObject rntFile = RMWUtil.getSourceRntObject(rntProgram, hcObject, projectData.qRepository);
					AttrsAndValues.put("Program", rntProgram.getStringAttr("Name"));
					AttrsAndValues.put("File", RMWUtil.getRelativePath(projectData.qNature.getProject(), rntFile.getStringAttr("OriginalSource")));
					AttrsAndValues.put("From", new StringBuffer(String.valueOf(hcObject.getFromLine())).append(":").append(hcObject.getFromCol()).toString());
					// The selection bounds are inclusive: fromSel 100 and toSel 109 give an offset
					// of "10".
					AttrsAndValues.put("Offset", new Integer(hcObject.getToSel() - hcObject.getFromSel() + 1).toString());
					if (queryData.Attributes != null) {
						for (int i = 0; i < queryData.Attributes.size(); i++) {
							String strKey = queryData.Attributes.get(i).toString();
							String strValue = "";
							try {
								 // If an extra attribute can't be read, its column stays an empty
								 // string instead of failing the match.
								 strValue = hcObject.getAttribute(strKey);
							} catch (Exception ex) {
							}
							AttrsAndValues.put(strKey, strValue);
						}
					}
					
					// The program's own source path becomes the match's first file, while
					// targetFile is where the entity lives.
					String relpath = RMWUtil.getRelativePath(projectData.qNature.getProject(), rntProgram.getStringAttr("OriginalSource"));
					if (projectData.qNature.getProject() != null) {
						Object prj = projectData.qNature.getProject();
						IProjectInfoProvider pip = RMWModel.getRMWModel().getProjectProvider(prj);
						String targetName = rntFile.getStringAttr("OriginalSource");
						Object targetFile = null;
						// The project-relative OriginalSource is preferred. Without it, the Source
						// path is wrapped as an RMWSystemFile, and if both are empty no match is
						// added.
						if (!targetName.equals("")) {
							targetFile = pip.getFile(prj, RMWUtil.getRelativePath(projectData.qNature.getProject(), rntFile.getStringAttr("OriginalSource")));
						} else {
							targetName = rntFile.getStringAttr("Source");
							if (!targetName.equals("")) {
								targetFile = new RMWSystemFile(targetName, projectData.qNature);
							}
						}
						if (targetFile != null)
							searchResult.addMatch(new ClipperMatch(pip.getFile(prj, relpath), strName, targetFile, AttrsAndValues, hcObject.getFromSel(), hcObject.getToSel() - hcObject.getFromSel() + 1));
					}
					// rntFile is closed unless it is the program object, which FindPrograms
					// closes.
					if (rntFile != rntProgram && rntFile != null) {
						rntFile.Close();
					}
				}
				} finally {
				if (hcObject != null) {
					// Closed in finally, so the entity is released even if the predicate or match
					// building throws.
					hcObject.Close();
				}
				}
				hcQuery.MoveNext();
			}
			} finally {
			if (hcQuery != null) {
				hcQuery.Close();
			}
			}
			return;
		} catch (TransformerException ex) {
			// Errors are converted to HCException or RepositoryException, the two types
			// FindPrograms catches and logs.
			throw new HCException(ex.getMessage());
		} catch (LegacyException ex) {
			throw new RepositoryException(ex.getMessage());
		}
	}
	
	/**
	 * A node not named Folder is evaluated as a criterion whatever its name. A Folder's Folder
	 * children recurse, its Criterion children are evaluated, and any other child, such as
	 * whitespace text, is ignored.
	 */
	private void FindInProgramNode(HCDatabase hcDb, Node lNode, IRntObject rntProgram, AbstractTextSearchResult searchResult, SearchQueryData.ProjectInformation projectData) throws HCException, RepositoryException {
		if (!lNode.getNodeName().equalsIgnoreCase("Folder")) {
			FindInProgram(hcDb, lNode, rntProgram, searchResult, projectData);
		} else {
			Node lCriterion = lNode.getFirstChild();
			while (lCriterion != null) {
				if (lCriterion.getNodeName().equalsIgnoreCase("Folder")) {
					FindInProgramNode(hcDb, lCriterion, rntProgram, searchResult, projectData);
				} else if (lCriterion.getNodeName().equalsIgnoreCase("Criterion")) {
					FindInProgram(hcDb, lCriterion, rntProgram, searchResult, projectData);
				}
				lCriterion = lCriterion.getNextSibling();
			}
		}
	}

	/**
	 * Returns true for a null predicate and for any element other than ATTR, REL or COND. ATTR
	 * compares a value, REL follows relations to other entities, and COND combines child
	 * predicates.
	 */
	private boolean CheckPredicate (HCObject hcObject, Node xPredicate) throws HCException, TransformerException {
		boolean bResult;
		if (xPredicate == null) {
			return true;
		}
		bResult = false;
		if (xPredicate.getNodeName().equalsIgnoreCase("ATTR")) {
			String strName = xPredicate.getAttributes().getNamedItem("Name").getNodeValue();
			String strOp = xPredicate.getAttributes().getNamedItem("Op").getNodeValue();
			// A leading '.' names a model attribute and ':' a general property. Any other first
			// character leaves the result false.
			switch (strName.charAt(0)) {
				case '.': //Attribute
					String strAttrName = strName.substring(1);
					String strAttrValue = hcObject.getAttribute(strAttrName);
					String strAttrType = hcModel.getAttrType(strAttrName);
					// The model's attribute type picks the comparison. An empty Integer or Boolean
					// value never matches.
					if (strAttrType.equalsIgnoreCase("Integer")) {
						if (!"".equals(strAttrValue)) {
							bResult = CheckLong(Long.parseLong(strAttrValue), strOp, xPredicate);
						}
					} else if (strAttrType.equalsIgnoreCase("Boolean")) {
						if (!"".equals(strAttrValue)) {
							boolean bValue = Boolean.valueOf(strAttrValue).booleanValue();
							// For Boolean attributes, Op holds the expected value. Any Op other
							// than "true" or "false" gives false.
							if (strOp.equalsIgnoreCase("true")) {
								bResult = bValue;
							} else if (strOp.equalsIgnoreCase("false")) {
								bResult = !bValue;
							}
						}
					} else {
						bResult = CheckString(strAttrValue, strOp, xPredicate);
					}
					break;
				case ':': //General Property
					String strValue = strName.substring(1);
					// Property names are matched case-insensitively. An unknown property gives
					// false.
					if (strValue.equalsIgnoreCase("Caption")) {
						bResult = CheckString(hcObject.getCaption(), strOp, xPredicate);
					} else if (strValue.equalsIgnoreCase("Start Row")) {
						bResult = CheckLong(hcObject.getFromLine(), strOp, xPredicate);
					} else if (strValue.equalsIgnoreCase("End Row")) {
						bResult = CheckLong(hcObject.getToLine(), strOp, xPredicate);
					} else if (strValue.equalsIgnoreCase("Start Column")) {
						bResult = CheckLong(hcObject.getFromCol(), strOp, xPredicate);
					} else if (strValue.equalsIgnoreCase("End Column")) {
						bResult = CheckLong(hcObject.getToCol(), strOp, xPredicate);
					}
					break;
			}				
		} else if (xPredicate.getNodeName().equalsIgnoreCase("REL")) {
			// The ENTITY child names the entity type at the far end of the relation and must be
			// present.
			String strEntName = XPathAPI.selectSingleNode(xPredicate, "./ENTITY").getAttributes().getNamedItem("Name").getNodeValue();
			String strRelName = xPredicate.getAttributes().getNamedItem("Name").getNodeValue();
			Node xSubPredicate = XPathAPI.selectSingleNode(xPredicate, "./REL|./ATTR|./COND");
			HCQuery hcQ = null;
			HCObject hcObjParent = null;
			// :Child tests only direct children of the named entity type. The first child that
			// passes stops the scan.
			if (strRelName.equalsIgnoreCase(":Child")) {
				hcQ = hcObject.getChildren();
				HCObject temp = null;
				while(hcQ.EOF() == false) {
					temp = hcQ.getObject();
					if (temp.getEntityName().equalsIgnoreCase(strEntName)) {
						bResult = CheckPredicate(temp, xSubPredicate);
						if(bResult) break;
					}
					temp.Close();
					temp = null;
					hcQ.MoveNext();
				}
				// A child kept open by the early break is closed here.
				if (temp != null) temp.Close();
			} else if (strRelName.equalsIgnoreCase(":Contains")) {
				// :Contains tests any descendant in the subtree returned for the named entity
				// type.
				hcQ = hcObject.getSubTree(strEntName);				
				HCObject temp = null;
				while(hcQ.EOF() == false) {
					temp = hcQ.getObject();
					bResult = CheckPredicate(temp, xSubPredicate);
					if(bResult) break;
					temp.Close();
					temp = null;
					hcQ.MoveNext();
				}
				if (temp != null) temp.Close();
			} else if (!strRelName.equalsIgnoreCase(":Parent")) {
				if (strRelName.equalsIgnoreCase(":IsNested")) {
					// Walks ancestors toward the root, closing each one passed over. A passing
					// ancestor stays in hcObjParent and is closed after the branch.
					hcObjParent = hcObject.getParent();
					while (hcObjParent != null) {
						if (hcObjParent.getEntityName().equalsIgnoreCase(strEntName)) {
							bResult = CheckPredicate(hcObjParent, xSubPredicate);
							if(bResult) break;
						}
						HCObject temp = hcObjParent;
						hcObjParent = hcObjParent.getParent();						
						temp.Close();
					}				
				} else {
					// Get Relation Name (in appropriate direction)
					strRelName = hcModel.getEntity(strEntName).getRelEnd(strRelName.substring(1)).getSpouse().getName();
					hcQ = hcObject.getRelated(strRelName);
					HCObject temp = null;
					while(hcQ.EOF() == false) {
						temp = hcQ.getObject();
						bResult = CheckPredicate(temp, xSubPredicate);
						if(bResult) break;
						temp.Close();
						temp = null;
						hcQ.MoveNext();
					}
					if (temp != null) temp.Close();
				}
			} else {
				// :Parent checks only the immediate parent.
				hcObjParent = hcObject.getParent();
				if (hcObjParent != null) {
					if (hcObjParent.getEntityName().equalsIgnoreCase(strEntName)) {
						bResult = CheckPredicate(hcObjParent, xSubPredicate);
					}
				}				
			}
			// An Op of "has" keeps the result, and any other Op inverts it. So with a non-"has"
			// Op, the relation predicate holds when no related object passes.
			if (!xPredicate.getAttributes().getNamedItem("Op").getNodeValue().equalsIgnoreCase("has")) {
		    	bResult = !bResult;
			}
			if (hcQ != null) hcQ.Close();
			if (hcObjParent != null) hcObjParent.Close();
		} else if (xPredicate.getNodeName().equalsIgnoreCase("COND")) {
			// Element children are combined with short-circuit. With no decisive child, "and" yields true
			// and "or" false. Any other Type yields false.
			String strConnective = xPredicate.getAttributes().getNamedItem("Type").getNodeValue();
			Node xSubPredicate = xPredicate.getFirstChild();
			while (xSubPredicate != null) {
				// Text and other non-element children are neutral: they count as true under "and"
				// and false under "or". For example, "or" with children false then true returns
				// true at the second child.
				boolean bCheck = xSubPredicate.getNodeType() == Node.ELEMENT_NODE ? CheckPredicate(hcObject, xSubPredicate) : strConnective.equalsIgnoreCase("and");
				if (strConnective.equalsIgnoreCase("or") && bCheck) {
					return true;
				}
				if (strConnective.equalsIgnoreCase("and") && !bCheck) {
					return false;
				}
				xSubPredicate = xSubPredicate.getNextSibling();
			}
			if (strConnective.equalsIgnoreCase("and")) {
				return true; 
			} else {
				return false;
			}
		} else {
			bResult = true;
		}
		return bResult;
	}
	
	/**
	 * "Not Like" and "<>" run as Like and "=" and then invert the result. Both sides are
	 * uppercased, and any operator other than "=" is a wildcard match on the whole string. For
	 * example, MAIN Like MA* becomes "MAIN".matches("MA.*"), which is true.
	 */
	private boolean CheckString(String strProperty, String strOp, Node xPredicate) {
		boolean bNegate = false;
		if (strOp.equalsIgnoreCase("Not Like")) {  
			strOp = "Like";
			bNegate = true;
		} else if (strOp.equalsIgnoreCase("<>")) {  
			strOp = "=";
			bNegate = true;
		}
		String strFinal = null;
		boolean bChecked = false;
		strProperty = strProperty.toUpperCase();
		Node xValue = xPredicate.getFirstChild();
		if (xValue != null) {
			while (xValue != null) {
				// Check values.
				if (xValue.getAttributes() != null) {
					strFinal = ReturnBinary(xValue.getAttributes().getNamedItem("Value").getNodeValue().toUpperCase());
					if (strOp.equalsIgnoreCase("=")) {
						bChecked = strProperty.equalsIgnoreCase(strFinal);
					} else {
						bChecked = strProperty.matches(ConvertToRegExp(strFinal));
					}					
					if (bChecked) break;
				}
				// Next iteration.
				xValue = xValue.getNextSibling();
			}			
		} else {
			// With no value children, only an empty property matches, before any negation.
			bChecked = strProperty.equals("");
		}
		if (bNegate) bChecked = !bChecked;
		return bChecked;
	}

	/**
	 * "=" and "<>" test against any of the value children, while the range operators use only the
	 * first child. A missing child, an unparseable number or an unknown operator gives false.
	 */
	private boolean CheckLong(long lngProperty, String strOp, Node xPredicate) {
		boolean bChecked = false;
		Node xValue = xPredicate.getFirstChild();
		try {
			if (strOp.equals("=") || strOp.equals("<>")) {
				// Check each option.
				while(xValue != null) {
					// Check values.
					if (xValue.getAttributes() != null) {
						long lngFinal = Long.parseLong(xValue.getAttributes().getNamedItem("Value").getNodeValue());
						bChecked = lngProperty==lngFinal;
						if (bChecked) break;
					}
					// Next iteration.
					xValue = xValue.getNextSibling();
				}
				// "<>" holds only when none of the listed values equals the property.
				if (strOp.equals("<>")) bChecked = !bChecked;
			} else if (strOp.equals("<")||strOp.equals(">")||strOp.equals("<=")||strOp.equals(">=")) {
				// Check values.
				if (xValue.getAttributes() != null) {
					long lngFinal = Long.parseLong(xValue.getAttributes().getNamedItem("Value").getNodeValue()) ;
					if (strOp.equals("<")) {
						bChecked = lngProperty<lngFinal;
					} else if (strOp.equals(">")) {
						bChecked = lngProperty>lngFinal;
					} else if (strOp.equals("<=")) {
						bChecked = lngProperty<=lngFinal;
					} else if (strOp.equals(">=")) {
						bChecked = lngProperty>=lngFinal;
					}
				}
			}
		} catch(Exception e) {}
		return bChecked;
	}
	
	/**
	 * Turns a Like pattern into a regex: '?' matches one character, '*' any run, '#' one digit,
	 * and '+' is escaped. For example, A?#* becomes A.\d.*.
	 */
	private String ConvertToRegExp(String s) {
		s = s.replace('?', '.');
		s = s.replaceAll("\\*", ".*"); 
		s = s.replaceAll("#", "\\\\d");
		s = s.replaceAll("\\+", "\\\\+");
		return s;
	}

	/**
	 * Replaces each '}' with character 14 and each '{' with character 15. CheckString compares
	 * every pattern value in this form.
	 */
	private String ReturnBinary(String s) {
		s = s.replace('}', (char) 14);
		s = s.replace('{', (char) 15);
		return s;
	}

}
