/*
 * Adds a workbench popup action for logical projects. The action links and unlinks a project,
 * synchronizes it and verifies it against a backend catalog. selectionChanged stores the single
 * selected project in selproject and enables each action id by whether the project has the zOS
 * nature. run then dispatches on that id: Synchronize asks SyncDialog for a mode, Link runs the
 * link wizard first, VerifyAll forces a full verify, and Unlink strips the nature, properties and
 * markers. The three sync paths schedule RMWWorkspaceJob, which copies files into the catalog,
 * writes command and registry files, runs the backend scripts, rebuilds problem markers from the
 * journal and notifies the model.
 */
package com.garvero.zosbridge.frontend.popup.actions;

import com.ibm.ftt.projects.core.logical.ILogicalContainer;
import com.ibm.ftt.projects.core.logical.ILogicalFile;
import com.ibm.ftt.projects.core.logical.ILogicalProject;
import com.ibm.ftt.projects.core.logical.LogicalPropertyManager;
import com.ibm.ftt.resources.core.IMarkerFactory;
import com.garvero.cedarbridge.activex.backend.BackendRunner;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.builder.DoNotification;
import com.garvero.eclipse.builder.RMWObjectSource;
import com.garvero.eclipse.builder.RMWOptionsLoader;
import com.garvero.eclipse.builder.RMWProblemCollector;
import com.garvero.eclipse.builder.RMWProblemList;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.frontend.wizards.LinkProjectToRMWRepositoryWizard;
import com.garvero.eclipse.model.RMWElement;
import com.garvero.eclipse.model.RMWElementDelta;
import com.garvero.eclipse.model.RMWModel;
import com.garvero.eclipse.nature.RMWNature;
import com.garvero.zosbridge.ZOSBridgePlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;

public class RMWzOSPopupAction implements IObjectActionDelegate {

	/**
	 * Set only when the selection is exactly one ILogicalProject, otherwise null; Unlink and every
	 * RMWWorkspaceJob constructor read it.
	 */
	ILogicalProject selproject;

	/**
	 * Last structured selection, handed to the link wizard; a selection that is not structured
	 * leaves the previous value in place.
	 */
	IStructuredSelection _selection;

	/**
	 * Only its length is used, to size the copy buffer that each job allocates for itself.
	 */
	static byte buf[] = new byte[4096];

	/**
	 * Timestamp mode skips a file whose modification stamp equals the one recorded in
	 * reg.eclipse.txt; contents mode copies every file.
	 */
	static final int SYNC_BY_TIMESTAMP = 1;

	static final int SYNC_BY_CONTENTS = 2;

	public RMWzOSPopupAction() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// Ids are compared ignoring case, so "Unlink" here also matches "UnLink" in
		// selectionChanged; an unknown id does nothing.
		if (action.getId().equalsIgnoreCase("Synchronize")) {
			try {
				SyncDialog dialog = new SyncDialog(this,
						PlatformUI.getWorkbench().getActiveWorkbenchWindow()
								.getShell());
				// Cancelling the dialog schedules no job, so nothing on disk or in the project
				// changes.
				if (dialog.open() != Window.OK)
					return;
				// The job copies selproject at construction, so a selection change after this
				// point does not retarget it.
				RMWWorkspaceJob job = new RMWWorkspaceJob(this, dialog
						.getSyncType(), false);
				job.schedule();
			} catch (Exception ex) {
				ZOSBridgePlugin.log(ex);
			}
		} else if (action.getId().equalsIgnoreCase("Link")) {
			LinkProjectToRMWRepositoryWizard LinkWizard = new LinkProjectToRMWRepositoryWizard();
			LinkWizard.init(PlatformUI.getWorkbench(), _selection);
			WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell(), LinkWizard);
			// Syncing starts only after the wizard finishes with OK, and it uses contents mode so
			// every file is copied regardless of recorded stamps.
			if (dialog.open() != Window.OK)
				return;
			// now perform sync op
			try {
				RMWWorkspaceJob job = new RMWWorkspaceJob(this,
						SYNC_BY_CONTENTS, false);
				job.schedule();
			} catch (Exception ex) {
				ZOSBridgePlugin.log(ex);
			}
		} else if (action.getId().equalsIgnoreCase("VerifyAll")) {
			try {
				// The true flag makes the job pass "*" instead of "!" to the verify script.
				RMWWorkspaceJob job = new RMWWorkspaceJob(this,
						SYNC_BY_CONTENTS, true);
				job.schedule();
			} catch (Exception ex) {
				ZOSBridgePlugin.log(ex);
			}
		} else if (action.getId().equalsIgnoreCase("Unlink")) {
			try {
				// Removing the nature makes ProjectInUse false, so Synchronize, UnLink and
				// VerifyAll become disabled and Link enabled on the next selection.
				selproject.removeNatureId("com.garvero.zosbridge.RMWzosnature");
				LogicalPropertyManager.getManager().setPersistentProperty(
						selproject, "RMWWorkspacePath", null);
				LogicalPropertyManager.getManager().setPersistentProperty(
						selproject, "RMWProjectName", null);
				// A null map makes CleanupProblemMarkers clear markers from every file in the
				// project.
				CleanupProblemMarkers(selproject, null, null);
				// notify listeners that the whole project changed
				RMWElementDelta elementdelta = new RMWElementDelta();
				RMWElement Element = new RMWElement(selproject);
				elementdelta.addElement(Element);
				DoNotification donotification = new DoNotification(
						elementdelta); // provide all project changed
				// syncExec runs the notification on the UI thread and blocks until it finishes.
				Display.getDefault().syncExec(donotification);
			} catch (CoreException e) {
				ZOSBridgePlugin.log(e);
			}
		}
	}

	/**
	 * With a map, only files of the affected objects lose their markers; each value's toString
	 * must hold "name|type", for example "A|B" gives name "A" and type "B".
	 */
	private void CleanupProblemMarkers(ILogicalProject project,
			String srcCatalog, Map AffectedObjects) {
		IMarkerFactory factory = IMarkerFactory.eINSTANCE;
		// A null map means there is no journal result, so markers are removed from all files of
		// project.
		if (AffectedObjects == null) { // no backend here cleanup all markers
			Vector v = new Vector(10, 50);
			addmembers(v, project);
			for (int i = 0; i < v.size(); i++) {
				factory.removeMarkers((ILogicalFile) v.elementAt(i));
			}
			return;
		}
		RMWNature nature = RMWModel.getRMWModel().getRMWNature(
				project);
		Object[] affObjects = AffectedObjects.values().toArray();
		for (int i = 0; i < affObjects.length; i++) {
			String name = "";
			String type = "";

			String ss = affObjects[i].toString();
			int pos = ss.indexOf("|");
			name = ss.substring(0, pos);
			type = ss.substring(pos + 1, ss.length());
			RMWObjectSource ObjectSource = new RMWObjectSource(nature,
					srcCatalog + File.separator, type, name);
			// The source lookup runs on the UI thread and completes before getSource is read on
			// the next line.
			Display.getDefault().syncExec(ObjectSource);
			String ipath = RMWUtil.getRelativePath(project, ObjectSource
					.getSource());
			Object srcFile = project.findMember(new Path(ipath));
			// Objects that do not resolve to a logical file in this project are skipped.
			if (srcFile != null && srcFile instanceof ILogicalFile) {
				factory.removeMarkers((ILogicalFile) srcFile);
			}
		}
	}

	/**
	 * RMWProblemList yields parallel vectors; entry i of the error list is a path to a text file
	 * whose lines each become one marker on the matching project file.
	 */
	private void AssignProblemMarkers(ILogicalProject project,
			String srcCatalog, Map AffectedObjects) {
		RMWNature nature = RMWModel.getRMWModel().getRMWNature(
				project);
		RMWProblemList ProblemList = new RMWProblemList(nature, srcCatalog
				+ File.separator, AffectedObjects);
		Display.getDefault().syncExec(ProblemList);
		// assigning markers
		IMarkerFactory factory = IMarkerFactory.eINSTANCE;
		Vector filelist = ProblemList.getFileList();
		Vector errorlist = ProblemList.getErrorList();
		for (int i = 0; i < filelist.size(); i++) {
			try {
				filelist.elementAt(i).toString();
				String e = errorlist.elementAt(i).toString();
				// The file is read as plain text, one ErrLine per line.
				FileReader fr = new FileReader(e);
				BufferedReader br = new BufferedReader(fr);
				try {
				String s1;
				while ((s1 = br.readLine()) != null) {
					ErrLine el = new ErrLine(s1);// create object
					RMWObjectSource ObjectSource = new RMWObjectSource(nature,
							srcCatalog + File.separator, el.Type, el.Name);
					Display.getDefault().syncExec(ObjectSource);
					String ipath = RMWUtil.getRelativePath(project,
							ObjectSource.getSource());
					Object srcFile = project.findMember(new Path(ipath));
					if (srcFile != null && srcFile instanceof ILogicalFile) {
						// "Warning" maps to a warning and "Information" to info; "Critical",
						// "Severe", "Error" and any other text all become errors.
						int severety = (el.Severity.equals("Warning")) ? IMarker.SEVERITY_WARNING
								: (el.Severity.equals("Critical")) ? IMarker.SEVERITY_ERROR
								: (el.Severity.equals("Severe")) ? IMarker.SEVERITY_ERROR
								: (el.Severity.equals("Error")) ? IMarker.SEVERITY_ERROR
								: (el.Severity.equals("Information")) ? IMarker.SEVERITY_INFO
								: IMarker.SEVERITY_ERROR;
						// The marker id is the message up to its first '-', for example "X1-text"
						// gives "X1"; a message without '-' throws and ends this error file.
						String id = el.message.substring(0, el.message
								.indexOf('-'));
						// Row must parse as an integer and is used as the marker's line number.
						factory.createMarker((ILogicalFile) srcFile,
								el.message, id, severety, Integer
										.parseInt(el.Row));
					}
				}
				} finally {
					br.close();
				}
			} catch (Exception ex) {
				// A failure abandons only the rest of the current error file; the loop continues
				// with the next index.
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Splits an error line at single spaces into Type, Name, Row, Col and Severity, and keeps the
	 * remainder as message. For example, the line "'T' 'N' 12 3 Error X1-text here" gives T, N,
	 * 12, 3, Error and "X1-text here".
	 */
	private class ErrLine {
		public String Type;

		public String Name;

		public String Row;

		public String Col;

		public String Severity;

		public String message;

		/**
		 * Working remainder, shortened by one field at each step.
		 */
		private String s;

		public ErrLine(String errstring) {
			s = errstring;
			Type = s.substring(0, s.indexOf(" "));
			s = s.substring(s.indexOf(" ") + 1);
			Name = s.substring(0, s.indexOf(" "));
			s = s.substring(s.indexOf(" ") + 1);
			Row = s.substring(0, s.indexOf(" "));
			s = s.substring(s.indexOf(" ") + 1);
			Col = s.substring(0, s.indexOf(" "));
			s = s.substring(s.indexOf(" ") + 1);
			Severity = s.substring(0, s.indexOf(" "));
			s = s.substring(s.indexOf(" ") + 1);
			message = s;
			// The first and last characters of Type and Name are dropped after splitting, so these
			// tokens may not contain spaces.
			Type = Type.substring(1, Type.length() - 1);
			Name = Name.substring(1, Name.length() - 1);

		}
	}

	// recursively collects all logical files below the given container
	private void addmembers(Vector v, ILogicalContainer folder) {
		// Files are collected depth-first in members() order; members that are neither files nor
		// containers are ignored.
		IAdaptable[] members = folder.members();
		for (int i = 0; i < members.length; i++) {
			if (members[i] instanceof ILogicalFile) {
				v.add(members[i]);
			} else if (members[i] instanceof ILogicalContainer) {
				addmembers(v, (ILogicalContainer) members[i]);
			}
		}

	}

	// this method reads filename File in HashMap structure according format:
	//
	// +pathname,timestamp (added) or -pathname,timestamp (removed)
	private void readmembers(HashMap map, String filename) {
		BufferedReader in = null;	
		 
		try {
			in = new BufferedReader(new FileReader(filename));	
			String record = null;
			while ((record = in.readLine()) != null) {
				if (record.equals("")) {
					continue;
				}
				String name = record.substring(1, record.indexOf(','));
				Long timestamp = Long.valueOf(record.substring(record
						.indexOf(',') + 1));
				// Lines starting with any other character must still parse but change nothing.
				if (record.charAt(0) == '+') {
					map.put(name, timestamp);
				} else if (record.charAt(0) == '-') {
					map.remove(name);
				}
			}
		} catch (Exception ex) {

		} finally {
			try {
				if (in != null) 
					in.close();
			} catch (Exception ex) {

			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action
	 * .IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Cleared first, so any selection other than a single logical project leaves selproject
		// null; enablement is then left as it was.
		selproject = null;
		if (selection instanceof IStructuredSelection) {
			_selection = (IStructuredSelection) selection;
			if (_selection.size() == 1) {
				Iterator iter = _selection.iterator();
				Object obj = iter.next();
				if (obj instanceof ILogicalProject) {
					selproject = (ILogicalProject) obj;
					// Synchronize, UnLink and VerifyAll need the nature; Link is offered only for
					// projects without it.
					if (action.getId().equalsIgnoreCase("Synchronize")) {
						if (!ProjectInUse(selproject)) {
							action.setEnabled(false);
						} else {
							action.setEnabled(true);
						}
					} else if (action.getId().equalsIgnoreCase("Link")) {
						if (ProjectInUse(selproject)) {
							action.setEnabled(false);
						} else {
							action.setEnabled(true);
						}
					} else if (action.getId().equalsIgnoreCase("UnLink")) {
						if (!ProjectInUse(selproject)) {
							action.setEnabled(false);
						} else {
							action.setEnabled(true);
						}
					} else if (action.getId().equalsIgnoreCase("VerifyAll")) {
						if (!ProjectInUse(selproject)) {
							action.setEnabled(false);
						} else {
							action.setEnabled(true);
						}
					}
				}
			}
		}
	}

	private boolean ProjectInUse(ILogicalProject project) {
		try {
			if (project.hasNature("com.garvero.zosbridge.RMWzosnature")) {
				return true;
			} else {
				return false;
			}
		} catch (CoreException e) {
			// A project whose nature cannot be queried counts as not linked.
			return false;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface
	 * .action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	// deletes the file or the folder with all it holds
	private static void deleteTree(File file) {
		// listFiles returns null for a plain file, which ends the recursion; results of delete are
		// ignored.
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			deleteTree(files[i]);
		file.delete();
	}

	/**
	 * Background sync job; it reads only project, syncType and fullBuild, never the owner's
	 * current selection.
	 */
	static class RMWWorkspaceJob extends WorkspaceJob {
		private int syncType;

		private boolean fullBuild;

		/**
		 * Used to reach the outer class's private helpers for registry reading, member collection
		 * and markers.
		 */
		final RMWzOSPopupAction owner;

		private final ILogicalProject project;

		/**
		 * The job takes owner.selproject when it is created, not when it runs.
		 */
		public RMWWorkspaceJob(RMWzOSPopupAction owner, int _syncType,
				boolean _fullBuild) {
			super(ZOSBridgePlugin.getResourceString("RMWWorkspaceJob_constructor"));
			this.owner = owner;
			this.project = owner.selproject;
			this.syncType = _syncType;
			this.fullBuild = _fullBuild;
		}

	
		/**
		 * The steps depend on one another in order. The registry is read before files are
		 * enumerated, and objlist.txt is complete before the RIO script reads it. journal.xml is
		 * produced by the verify script before markers are rebuilt. The job reports OK even when a
		 * step fails, because failures are only logged.
		 */
		public IStatus runInWorkspace(IProgressMonitor monitor)
				throws CoreException {
			try {
				
				String RMWWorkspacePath = LogicalPropertyManager.getManager().getPersistentProperty(
							project, "RMWWorkspacePath");

				// The catalog is the property value up to its last '.', for example "D:\w\x.ext"
				// gives "D:\w\x"; a null value or one without '.' throws and the whole job is
				// skipped.
				String sSrcCatalog = RMWWorkspacePath.substring(0, 
						RMWWorkspacePath.lastIndexOf('.'));
				
				// objlist.txt is truncated here and only written after the loop.
				FileOutputStream fos = new FileOutputStream(sSrcCatalog
					+ File.separator + "objlist.txt");
				String cmdLine = "";
				String regLine = "";
				// read reg.eclipse.txt in HashMap regMap so later we can
				// compare
				// it with files in logical structure
				HashMap regMap = new HashMap(50);
				this.owner.readmembers(regMap, sSrcCatalog
						+ File.separator + "reg.eclipse.txt");
				Vector v = new Vector(10, 50);
				this.owner.addmembers(v, project);
				// Each run copies through its own buffer, so two jobs running at once do not write
				// into one array.
				byte[] copyBuf = new byte[buf.length];
// Теперь можно начинать перечислять файлы в проекте				
				for (int i = 0; i < v.size(); i++) {
					try {
						ILogicalFile file = (ILogicalFile) v.elementAt(i);
						// Registry keys are the full path strings that readmembers stored.
						Long regtimestamp = (Long) regMap.get(file.getFullPath().toString());
						long timestamp = file.getPhysicalResource()
								.getModificationStamp();
						// A file skipped or copied is recorded in the "+path,stamp" form that
						// readmembers parses; one whose copy failed is left out, so the next sync
						// copies it again.
						String regEntry = "+" + file.getFullPath() + ","
								+ timestamp + "\n";
						if (regtimestamp != null) {
							// remove this item from map, what remains is
							// the "deleted" list
							regMap.remove(file.getFullPath().toString());
							// A file is skipped only in timestamp mode with a non-zero, unchanged
							// stamp. For example, a recorded 1700 and a current 1700 means skip
							// but keep the entry; a current 1800 means copy.
							if ((syncType == SYNC_BY_TIMESTAMP)
									&& (timestamp != 0)
									&& (timestamp == regtimestamp
											.longValue())) {
								regLine = regLine + regEntry;
								continue;
							}
						}
						// The copy mirrors the full path under Temp, for example
						// "<catalog>\Temp\P\src\A.cbl". The deleteTree at the end removes Temp\<project
						// name>, which holds these copies when the full path starts with the
						// project name.
						String name = sSrcCatalog + File.separator + "Temp" + File.separator
								+ ((ILogicalFile) v.elementAt(i)).getFullPath()
										.toOSString();
						// Creates the parent folders of the copy before it is opened.
						File newdirs = new File(name.substring(0, name
								.lastIndexOf(File.separator)));
						newdirs.mkdirs();
						FileOutputStream out = new FileOutputStream(name);
						InputStream in = null;
						try {
						in = ((ILogicalFile) v.elementAt(i))
								.getContents();
																
						// If getContents returns null, the file gets no Update line and no
						// registry entry.
						if (in != null)
						{	
							int len = 0;	
					
							while ((len = in.read(copyBuf)) != -1) {
								out.write(copyBuf, 0, len);
							}
							
							in.close();
							out.close();
					
							// Update commands use the absolute path of the copy under Temp.
							cmdLine = cmdLine + "Update " + name + "\n";
							regLine = regLine + regEntry;
						}
						} finally {
							if (in != null)
								in.close();
							out.close();
						}
					} catch (Exception ex) {
						// One file's failure is logged and the loop moves on to the next file.
						ZOSBridgePlugin.log(ex);
					}
				}
				// now perform delete from remote
				Iterator removeitems = regMap.keySet().iterator();
				String item = null;
				while (removeitems.hasNext()) {
					item = (String) removeitems.next();
					int ind=item.lastIndexOf('/');
					cmdLine = "Delete " + ( ind == -1 ? item : item.substring(ind+1)) + "\n"
							+ cmdLine;
				}
				// now write that we have to delete
				if (fos != null) {
					fos.write(cmdLine.getBytes());
				}
				fos.close();
				// we should rewrite reg.eclipse.txt
				fos = new FileOutputStream(sSrcCatalog + File.separator + "reg.eclipse.txt");
				if (fos != null) {
					fos.write(regLine.getBytes());
				}
				fos.close();
				RMWOptionsLoader optionloader = new RMWOptionsLoader();
				optionloader.LoadEclipsToRMWOptions(project);
				// run backend
				// up to 50%
				
				BackendRunner backendrunner = new BackendRunner();		
								
				// The RIO script reads objlist.txt and logs to error.log; 50 is the progress
				// amount passed for this phase.
				backendrunner.RunRIOScript(monitor, 50, RMWEclipsePlugin.getDefault().getRMWPath(),
						sSrcCatalog + File.separator + "error.log", sSrcCatalog,
						sSrcCatalog + File.separator + "objlist.txt");
				
				// Both branches write journal.xml; they differ only in the "*" versus "!" pattern
				// argument.
				if (this.fullBuild) {
					backendrunner.RunVerifyXScript(monitor, 150, RMWEclipsePlugin
							.getDefault().getRMWPath(), sSrcCatalog
							+ File.separator + "error.log", sSrcCatalog + File.separator + "journal.xml",
							sSrcCatalog, "*", "*", "");
				} else {
					// up to 150%
					backendrunner.RunVerifyXScript(monitor, 150, RMWEclipsePlugin
							.getDefault().getRMWPath(), sSrcCatalog
							+ File.separator + "error.log", sSrcCatalog + File.separator + "journal.xml",
							sSrcCatalog, "*", "!", "");
				}

				Map AffectedObjects = null;
				RMWProblemCollector problemcollector = new RMWProblemCollector();
				// A null map makes cleanup clear every file's markers, and the same map is then
				// passed to AssignProblemMarkers.
				AffectedObjects = problemcollector
						.ProcessJournal(sSrcCatalog + File.separator + "journal.xml");
				this.owner.CleanupProblemMarkers(project,
						sSrcCatalog, AffectedObjects);
				this.owner.AssignProblemMarkers(project,
						sSrcCatalog, AffectedObjects);
				// now notify model about changes
				if (AffectedObjects != null
						&& AffectedObjects.values().toArray().length > 0) {
					RMWElementDelta elementdelta = new RMWElementDelta();
					RMWNature nature = RMWModel.getRMWModel()
							.getRMWNature(project);
					Object[] affObjects = AffectedObjects.values().toArray();
					for (int i = 0; i < affObjects.length; i++) {
						String name = "";
						String type = "";

						String ss = affObjects[i].toString();
						int pos = ss.indexOf("|");
						name = ss.substring(0, pos);
						type = ss.substring(pos + 1, ss.length());
						
						RMWObjectSource ObjectSource = new RMWObjectSource(
								nature, sSrcCatalog + File.separator, type, name);
						Display.getDefault().syncExec(ObjectSource);
						String ipath = RMWUtil.getRelativePath(
								project, ObjectSource.getSource());
						Object srcFile = project.findMember(new Path(ipath));

						if (srcFile != null && srcFile instanceof ILogicalFile) {
							RMWElement Element = new RMWElement(srcFile);
							elementdelta.addElement(Element);

						}
					}
					DoNotification donotification = new DoNotification(
							elementdelta);
					Display.getDefault().syncExec(donotification);
				}
				// we delete tmp in our work directory	
				deleteTree(new File(sSrcCatalog + File.separator + "Temp" + File.separator
						+ project.getName()));
			}
			catch (Exception ex) {
				ZOSBridgePlugin.log(ex);			
			}
			return Status.OK_STATUS;
		}
	}

	/**
	 * Modal chooser between the two sync modes; run reads getSyncType only after the dialog
	 * returns OK.
	 */
	static class SyncDialog extends SelectionDialog {
		private Composite radioBox;

		private Button radioTimestamp;

		private Button radioContents;

		private int syncType;

		final RMWzOSPopupAction owner;

		public SyncDialog(RMWzOSPopupAction owner, Shell shell) {
			super(shell);
			this.owner = owner;
			setShellStyle(getShellStyle() | SWT.SHEET);
			// SYNC_BY_TIMESTAMP matches the radio button selected by default below.
			syncType = SYNC_BY_TIMESTAMP;
		}

		public int getSyncType() {
			return syncType;
		}

		protected void configureShell(Shell shell) {
			setTitle(ZOSBridgePlugin.getResourceString("SyncDialog_title"));
			super.configureShell(shell);
		}

		protected Control createDialogArea(Composite parent) {
			Composite outer = (Composite) super.createDialogArea(parent);
			Group group = new Group(outer, SWT.NONE);
			group.setText(ZOSBridgePlugin
					.getResourceString("SyncDialog_select_type"));
			group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			group.setFont(outer.getFont());
			this.radioBox = group;
			GridLayout layout = new GridLayout();
			layout.horizontalSpacing = 8;
			layout.numColumns = 1;
			this.radioBox.setLayout(layout);

			this.radioTimestamp = new Button(radioBox, SWT.RADIO | SWT.LEFT);
			radioTimestamp.setFont(outer.getFont());
			radioTimestamp.setText(ZOSBridgePlugin
					.getResourceString("SyncDialog_select_timestamp"));
			radioTimestamp.setSelection(true);

			this.radioContents = new Button(radioBox, SWT.RADIO | SWT.LEFT);
			radioContents.setFont(outer.getFont());
			radioContents.setText(ZOSBridgePlugin
					.getResourceString("SyncDialog_select_contents"));
			return outer;
		}

		protected void okPressed() {
			// The mode is taken from the radio buttons only on OK; cancelling keeps the default,
			// but run then returns without scheduling.
			if (radioTimestamp.getSelection()) {
				syncType = SYNC_BY_TIMESTAMP;
			} else if (radioContents.getSelection()) {
				syncType = SYNC_BY_CONTENTS;
			}
			super.okPressed();
		}
	}
}
