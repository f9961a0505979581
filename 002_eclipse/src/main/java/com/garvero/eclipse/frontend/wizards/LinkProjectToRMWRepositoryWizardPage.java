/*
 * A wizard page collects three choices: a workspace project that lacks the RMW nature, an absolute
 * path to an .rwp legacy project file, and one of that repository's "Folder" objects. Edits to the
 * project combo and the filename field go through validateProjectName and
 * validateLegacyRMWProjectFilename. Each of these updates one status object and calls
 * updateStatus, which merges both statuses into page completeness and the dialog message line.
 * Filename edits also reload the folder combo from the repository. The getters then hand the
 * chosen values to the wizard.
 */
package com.garvero.eclipse.frontend.wizards;

import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RntEngine;
import org.eclipse.ui.internal.editors.text.StatusUtil;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWMessages;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.RMWModel;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LinkProjectToRMWRepositoryWizardPage extends WizardPage {

	private ISelection selection;

	private UpdateableStatus staProjectName = new UpdateableStatus();
	private UpdateableStatus staRMWLegacyProjectFilename = new UpdateableStatus();


	public String getProjectName() {
		return fProjectName;
	}
	private String fProjectName;

	
	/**
	 * Returns the raw filename text as last validated, so it may be a path that failed validation.
	 */
	public String getLegacyRMWProjectPath() {
		return sLegacyRMWProjectFilename;
	}
	private String sLegacyRMWProjectFilename;
	

	/**
	 * Derives the name lazily only while the field is null, by stripping the extension from the
	 * file name, e.g. "/ws/RMWRepos/Demo.rwp" gives "Demo". Once the folder combo or
	 * LoadProjectsList has set the field, even to "", that value is returned instead.
	 */
	public String getLagacyRMWFolderName() {
		if (sLegacyRMWFolderName == null) {
			File f = new File(sLegacyRMWProjectFilename);
			sLegacyRMWFolderName = f.getName();
			sLegacyRMWFolderName =  sLegacyRMWFolderName.substring(0, sLegacyRMWFolderName.lastIndexOf('.'));
		}
		return sLegacyRMWFolderName;
	}
	String sLegacyRMWFolderName;


	Combo cmbEclipseProjectName;
	Text txtLegacyRMWProjectFilename;
	Combo cmbLegacyRMWProjectFolder;
	
	/**
	 * Constructor for LinkProjectToRMWRepositoryWizardPage.
	 * 
	 * @param selection the current workbench selection
	 */
	public LinkProjectToRMWRepositoryWizardPage(ISelection selection) {
		super("wizardPage"); //$NON-NLS-1$

		// Sets the initial page completeness and message from the two freshly built status
		// objects, before any control exists.
		updateStatus();
		setTitle(RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryWizardPage_LinkProjectToRMWRepositoryWizardPage_Title"));
		setDescription(RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryWizardPage_LinkProjectToRMWRepositoryWizardPage_Description"));

		fProjectName = "";
		this.selection = selection;
	}


	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NULL);
		container.setLayout(new GridLayout(1, true));
		
		Composite compositeProjectNameRow = new Composite(container, SWT.NONE);
		compositeProjectNameRow.setLayout(new GridLayout(2, false));
		compositeProjectNameRow.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label label = new Label(compositeProjectNameRow, SWT.LEFT);
		label.setText(RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryWizardPage_createControl_label_setText")); //$NON-NLS-1$
		
		// Read-only, so only listed names (or the name LoadEclipseProjectsList forces in) can
		// appear, and each pick is revalidated by the listener below.
		cmbEclipseProjectName = new Combo(compositeProjectNameRow, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		cmbEclipseProjectName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Listen for Changes
		SelectionAdapter projectselectionadapter = new SelectionAdapter(){
		     public void widgetSelected(SelectionEvent event) {
			     validateProjectName(cmbEclipseProjectName.getText());
		     }
		};
		cmbEclipseProjectName.addSelectionListener(projectselectionadapter);
		
		// Fill in the list of projects
		LoadEclipseProjectsList();
		// Validate selected by default project name
		validateProjectName(cmbEclipseProjectName.getText());


		Group grpLocation = new Group(container, SWT.NONE);
		grpLocation.setLayout (new GridLayout (1, true));
		GridData griddata = new GridData(GridData.FILL_HORIZONTAL);
		grpLocation.setLayoutData(griddata);
		grpLocation.setText(RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryWizardPage_createControl_grpLocation_setText"));
		
		Composite compositeLocalProjectLocation = new Composite(grpLocation, SWT.NONE);
		compositeLocalProjectLocation.setLayout(new GridLayout(3, false));
		compositeLocalProjectLocation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblLegacyRMWProjectFilename = new Label(compositeLocalProjectLocation, SWT.LEFT);
		lblLegacyRMWProjectFilename.setText(RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryWizardPage_createControl_lblLegacyRMWProjectFilename_setText")); //$NON-NLS-1$
		griddata = new GridData();
		griddata.horizontalIndent = 20;
		lblLegacyRMWProjectFilename.setLayoutData(griddata);
		
		txtLegacyRMWProjectFilename = new Text(compositeLocalProjectLocation, SWT.BORDER | SWT.SINGLE);
		txtLegacyRMWProjectFilename.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		txtLegacyRMWProjectFilename.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Skips reading text from a widget that has already been disposed.
				if (txtLegacyRMWProjectFilename.isDisposed() == false) {
					validateLegacyRMWProjectFilename(txtLegacyRMWProjectFilename.getText());
					// Validates first so the stored filename is current; the folder list is then
					// rebuilt from the same text.
					LoadProjectsList(txtLegacyRMWProjectFilename.getText());
				}
			}
		});
		
		IWorkspaceRoot wksroot = RMWEclipsePlugin.getWorkspace().getRoot();
		String path = wksroot.getLocation().toString();
		// The default is the workspace location plus "/RMWRepos/" plus the project name and
		// ".rwp", e.g. project "Demo" in "/ws" gives "/ws/RMWRepos/Demo.rwp". With no project the
		// text ends in "/", which fails validation. Setting the text fires the modify listener,
		// but the folder combo is created further down, so that first LoadProjectsList call finds
		// it null and returns.
		txtLegacyRMWProjectFilename.setText(path+"/" + "RMWRepos" + "/" + 
				((cmbEclipseProjectName.getText().equals("")) ? "": cmbEclipseProjectName.getText() + ".rwp"));
		
		
		Button browsButton = new Button(compositeLocalProjectLocation, SWT.NO_FOCUS);
		browsButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		browsButton.setText("..."); //$NON-NLS-1$
		// Listen for Changes
		SelectionAdapter browsselectionadapter = new SelectionAdapter(){
		     public void widgetSelected(SelectionEvent event) {
		    	 FileDialog filedialog = new FileDialog(getShell(), SWT.OPEN);
		    	 String[] exts = {"*.rwp"};//$NON-NLS-1$
		    	 filedialog.setFilterNames(new String[] {RMWMessages.getFormattedString(RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryWizardPage_createControl_FileDialog_ext"), "(*.rwp)")});//$NON-NLS-1$
		    	 filedialog.setFilterExtensions(exts);
		    	 String result = filedialog.open();
		    	 if (result != null) {
		    		 String ext = "";
		    		 // A dot counts as an extension only when it lies after the last separator, so
		    		 // dots in directory names are ignored. If there is no dot, -1 is not greater
		    		 // than any index.
		    		 int ind = result.lastIndexOf('.');
		    		 if (ind > result.lastIndexOf(File.separatorChar)) {
		    			 ext = result.substring(result.lastIndexOf('.'));
		    		 }				    		 
		    		 // "C:\r\Demo" becomes "C:\r\Demo.rwp" and "C:\r\Demo." becomes
		    		 // "C:\r\Demo.rwp". Any other extension, e.g. ".txt", is kept and then fails
		    		 // validation.
		    		 if (ext == null || ext.equals("")) {
		    			 result += ".rwp";
		    		 } else {
		    			 if (ext.equals(".")) {
		    				 result += "rwp";
		    			 }
		    		 }
					txtLegacyRMWProjectFilename.setText(result);
		    	 }
		     }
		};
		browsButton.addSelectionListener(browsselectionadapter);
		

		Composite compositeLocalProjectFolder = new Composite(grpLocation, SWT.NONE);
		compositeLocalProjectFolder.setLayout(new GridLayout(2, false));
		compositeLocalProjectFolder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblLegacyRMWProjectFolder = new Label(compositeLocalProjectFolder, SWT.LEFT);
		lblLegacyRMWProjectFolder.setText(RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryWizardPage_createControl_lblLegacyRMWProjectFolder_setText")); //$NON-NLS-1$
		griddata = new GridData();
		griddata.horizontalIndent = 20;
		lblLegacyRMWProjectFolder.setLayoutData(griddata);
		
		cmbLegacyRMWProjectFolder = new Combo(compositeLocalProjectFolder, SWT.DROP_DOWN | SWT.READ_ONLY | SWT.BORDER);
		cmbLegacyRMWProjectFolder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Listen for Changes
		SelectionAdapter folderselectionadapter = new SelectionAdapter(){
		     public void widgetSelected(SelectionEvent event) {
			     // A manual folder pick overwrites the cached name, so getLagacyRMWFolderName
			     // returns it rather than deriving one from the filename.
			     sLegacyRMWFolderName = cmbLegacyRMWProjectFolder.getText();
		     }
		};
		cmbLegacyRMWProjectFolder.addSelectionListener(folderselectionadapter);
		
		setControl(container);
	}


	/**
	 * Fills the project combo with projects whose provider reports no RMW nature. A single-element
	 * workbench selection is taken as the project and locks the combo, even if that project is not
	 * among the listed names. Otherwise the first listed project is preselected, and with none
	 * listed the combo stays empty.
	 */
	private void LoadEclipseProjectsList() {
		Vector v = RMWModel.getRMWModel().getAllEclipseProjects();
		for (int i = 0; i < v.size(); ++i) {
			Object pj = v.elementAt(i);
			IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(pj);
			// Each project gets its own info provider from the model, so nature checks and names
			// follow that provider.
			if (provider.hasRMWNature(pj) == false) {
				cmbEclipseProjectName.add(provider.getProjectName(pj));
			}
		}
		
		Object selproject = null;
		IStructuredSelection _selection = null;
		if (selection instanceof IStructuredSelection) {
			_selection = (IStructuredSelection) selection;
			if (_selection.size() == 1) {
				//Get first and only project
				Iterator iter = _selection.iterator();
				Object obj = iter.next();
				selproject = obj;
			}
		}
		if (selproject != null) {
			IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(selproject);
			cmbEclipseProjectName.setText(provider.getProjectName(selproject));
			fProjectName = cmbEclipseProjectName.getText();
			cmbEclipseProjectName.setEnabled(false);
		} else if (cmbEclipseProjectName.getItemCount() > 0) {
			cmbEclipseProjectName.setText(cmbEclipseProjectName.getItem(0));
			fProjectName = cmbEclipseProjectName.getText();
		}
	}
	
	
	/**
	 * The repository directory is the .rwp path without its extension plus a separator, e.g.
	 * "C:\RMWRepos\Demo.rwp" opens "C:\RMWRepos\Demo\". Its "Folder" objects fill the combo, and
	 * the first one is preselected.
	 */
	private void LoadProjectsList(String RepPath) {

		if (cmbLegacyRMWProjectFolder == null) {
			return;
		}
		// Clearing also sets the cached folder name to "", so the getter no longer derives it from
		// the filename until a folder is loaded or picked.
		if (cmbLegacyRMWProjectFolder.getItemCount() > 0) {
			cmbLegacyRMWProjectFolder.removeAll();
			sLegacyRMWFolderName = "";
		}
		if (RepPath == "") return;
		File f = new File(RepPath);
		// Only an existing file whose path contains a dot is opened; anything else leaves the
		// combo empty.
		if (f.exists() && f.isFile() && RepPath.lastIndexOf('.') >= 0) {
			String sWsDir = RepPath.substring(0, RepPath.lastIndexOf('.')) + File.separator;
			RntEngine r = RntEngine.getRntEngine();
			Repository rep = null;
			Query q = null;
			try {			
				try {
					rep = r.openRepository(sWsDir);
					// The engine is bound to the opened repository while the query runs and is
					// reset in the finally block before the repository is closed.
					r.setRepository(rep);
					q = rep.PrepareCollection("Folder", "");
					while (!q.EOF()) {
						cmbLegacyRMWProjectFolder.add(q.getObject().getStringAttr("Name"));
						q.MoveNext();
					}	
				} finally {
					// The query is closed before the repository, and the repository is closed both
					// as a workspace and as an object.
					if (q != null) {
						q.Close();
					}
					if (rep != null) {
						r.resetRepository();
						rep.CloseRepository();
						rep.Close();
					}
				}
			} catch (Exception e) {
			}
			// Preselects the first folder so a folder name is set without user action.
			if (cmbLegacyRMWProjectFolder.getItemCount() > 0) {
				cmbLegacyRMWProjectFolder.setText(cmbLegacyRMWProjectFolder.getItem(0));
				sLegacyRMWFolderName = cmbLegacyRMWProjectFolder.getText();
			}
		}
	}	
	

	/**
	 * An empty name sets the project status to ERROR, and any other name resets it to OK. The name
	 * is stored in either case, after the status line is refreshed.
	 */
	final void validateProjectName(String sProjectName) {
		boolean ok = true;
		if (sProjectName.equals("")) {
			staProjectName.update(IStatus.ERROR, RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryWizardPage_validateProjectName_status")); //$NON-NLS-1$
			ok = false;
		}
		if (ok) {
			staProjectName.update(IStatus.OK, "");
		}
		updateStatus();
		fProjectName = sProjectName;
	}

	
	private void validateLegacyRMWProjectFilename(String fname) {
		// Requires both the ".rwp" suffix and an absolute path; the file does not have to exist,
		// e.g. "Demo.rwp" alone is an error because it is relative.
		if (fname.endsWith(".rwp") && new File(fname).isAbsolute()) {
			staRMWLegacyProjectFilename.update(IStatus.OK, "");
		} else {
			staRMWLegacyProjectFilename.update(IStatus.ERROR, RMWEclipsePlugin.getResourceString("LinkProjectToRMWRepositoryWizardPage_validateLegacyRMWProjectFilename_status"));
		}
		updateStatus();
		sLegacyRMWProjectFilename = fname;
	}
		
	/*
	 * Updates the status line and the ok button according to the given status
	 */
	private void updateStatus() {
		// The page is complete only when the more severe of the two statuses is OK.
		IStatus staMostSevere = StatusUtil.getMostSevere(new IStatus[] { staProjectName, staRMWLegacyProjectFilename });
		setPageComplete(staMostSevere.isOK());
		applyToStatusLine(this, staMostSevere);
	}

	/**
	 * A status with an empty message clears both lines. A non-empty ERROR message goes to the
	 * error line, and any other non-OK message goes to the plain message line. Whichever message
	 * is not used is set to null, so a stale message from a previous status is removed.
	 */
	private static void applyToStatusLine(DialogPage page, IStatus status) {
		String errorMessage = null;
		String warningMessage = null;
		String statusMessage = status.getMessage();
		if (statusMessage.length() > 0) {
			if (status.matches(IStatus.ERROR))
				errorMessage = statusMessage;
			else if (!status.isOK())
				warningMessage = statusMessage;
		}
		page.setErrorMessage(errorMessage);
		page.setMessage(warningMessage);
	}
	
}
