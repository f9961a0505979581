/*
 * Collects three inputs for the new project: an Eclipse project name, an absolute path to an .rwp
 * repository file, and one folder from that repository. Each text change is validated into one of
 * two UpdateableStatus objects, and updateStatus merges them into page completion and the message
 * line. Changing the repository path reopens the repository through RntEngine and refills the
 * folder combo. Until the user browses for a file, each valid project name rewrites the path to
 * RMWRepos/<name>.rwp under the workspace location. The two listener classes in this package write
 * the browse result and the combo choice back into package-private fields.
 */
package com.garvero.eclipse.frontend.wizards;

import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RntEngine;
import org.eclipse.ui.internal.editors.text.StatusUtil;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWMessages;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class RMWNewProjectWizardPage extends WizardPage {
	private ISelection selection;
	/**
	 * Validation state of the project name; starts OK and is overwritten on each edit of the name
	 * field.
	 */
	private UpdateableStatus staProjectName = new UpdateableStatus();
	/**
	 * Validation state of the repository path; also receives warnings when loading folders fails.
	 */
	private UpdateableStatus staRMWLegacyProjectFilename = new UpdateableStatus();
	private String fProjectName;
	private String sLegacyRMWProjectFilename;
	/**
	 * Package-private so FolderSelectionListener can set it; only a null value makes the getter
	 * derive a name from the file.
	 */
	String sLegacyRMWFolderName;
	private Text txtEclipseProjectName;

	Text txtLegacyRMWProjectFilename;
	Combo cmbLegacyRMWProjectFolder;
	/**
	 * Set by BrowseSelectionListener once the user picks a file; after that, project-name edits
	 * leave the path alone.
	 */
	boolean usersetRepository;

	public String getProjectName() {
		return fProjectName;
	}
	public String getLegacyRMWProjectPath() {
		return sLegacyRMWProjectFilename;
	}
	/**
	 * With no folder chosen, the name is the repository file name without extension:
	 * "/ws/RMWRepos/Demo.rwp" gives "Demo". The result is cached in the field. An empty string
	 * left by LoadProjectsList is returned as is.
	 */
	public String getLagacyRMWFolderName() {
		if (sLegacyRMWFolderName == null) {
			File f = new File(sLegacyRMWProjectFilename); 
			sLegacyRMWFolderName = f.getName();
			sLegacyRMWFolderName = sLegacyRMWFolderName.substring(0, sLegacyRMWFolderName.lastIndexOf('.'));		
		}
		return sLegacyRMWFolderName;
	}

	/**
	 * Constructor for RMWNewProjectWizardPage.
	 * @param selection
	 */
	public RMWNewProjectWizardPage(ISelection selection) {
		super("wizardPage");
		// Both statuses start OK, so the page starts complete with no message.
		updateStatus();
		setTitle(RMWEclipsePlugin.getResourceString("RMWNewProjectWizardPage_RMWNewProjectWizardPage_Title")); //$NON-NLS-1$
		setDescription(RMWEclipsePlugin.getResourceString("RMWNewProjectWizardPage_RMWNewProjectWizardPage_Description")); //$NON-NLS-1$
		fProjectName = "AnalyzerProject"; //$NON-NLS-1$
		usersetRepository = false;
		this.selection = selection;
	}

	/**
	 * @see IDialogPage#createControl(Composite)
	 */
	public void createControl(Composite parent) {
		Label label;
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout(1, true)); //$NON-NLS-1$
		
		Composite compositeProjectNameRow = new Composite(container, SWT.NONE);
		compositeProjectNameRow.setLayout(new GridLayout(2, false));
		compositeProjectNameRow.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		label = new Label(compositeProjectNameRow, SWT.LEFT);
		label.setText(RMWEclipsePlugin.getResourceString("RMWNewProjectWizardPage_createControl_label_setText")); //$NON-NLS-1$

		txtEclipseProjectName = new Text(compositeProjectNameRow, SWT.SINGLE | SWT.BORDER);
		// The listener is added before setText, so the default name is validated at once; the path
		// field does not exist yet, so that first validation doesn't rewrite it.
		txtEclipseProjectName.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				if (!txtEclipseProjectName.isDisposed())
					validateProjectName(txtEclipseProjectName.getText());
			}});
		txtEclipseProjectName.setText(fProjectName);
		txtEclipseProjectName.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));		

		Group grpLocation = new Group(container, SWT.NONE);
		grpLocation.setLayout(new GridLayout(1, true));

		GridData griddata = new GridData(GridData.FILL_HORIZONTAL);
		grpLocation.setLayoutData(griddata);
		grpLocation.setText(RMWEclipsePlugin.getResourceString("RMWNewProjectWizardPage_createControl_grpLocation_setText")); //$NON-NLS-1$

		Composite compositeLocalProjectLocation = new Composite(grpLocation, SWT.NONE);
		compositeLocalProjectLocation.setLayout(new GridLayout(3, false));
		compositeLocalProjectLocation.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Label lblLegacyRMWProjectFilename = new Label(compositeLocalProjectLocation, SWT.LEFT);
		lblLegacyRMWProjectFilename.setText(RMWEclipsePlugin.getResourceString("RMWNewProjectWizardPage_createControl_lblLegacyRMWProjectFilename_setText"));//$NON-NLS-1$ 
		griddata = new GridData();
		griddata.horizontalIndent = 20;
		lblLegacyRMWProjectFilename.setLayoutData(griddata);
		
		txtLegacyRMWProjectFilename = new Text(compositeLocalProjectLocation, SWT.SINGLE | SWT.BORDER);
		txtLegacyRMWProjectFilename.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The listener validates first and then loads folders, so a load failure's warning
		// replaces the OK status just set.
		txtLegacyRMWProjectFilename.addModifyListener(new ModifyListener(){
			public void modifyText(ModifyEvent e) {
				if (!txtLegacyRMWProjectFilename.isDisposed()) {
					validateLegacyRMWProjectFilename(txtLegacyRMWProjectFilename.getText());
					LoadProjectsList(txtLegacyRMWProjectFilename.getText());
				}
			}});
		IWorkspaceRoot wksroot = RMWEclipsePlugin.getWorkspace().getRoot();
		// Sets the initial path explicitly: workspace "/ws" and name "AnalyzerProject" give
		// "/ws/RMWRepos/AnalyzerProject.rwp", an empty name gives "/ws/RMWRepos/".
		txtLegacyRMWProjectFilename.setText(wksroot.getLocation().toString()+ "/RMWRepos/" +(txtEclipseProjectName.getText().equals("") ? "" : txtEclipseProjectName.getText()+".rwp"));//$NON-NLS-1$

		Button browsButton = new Button(compositeLocalProjectLocation, SWT.NO_FOCUS);
		browsButton.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
		browsButton.setText("..."); //$NON-NLS-1$
		
		SelectionAdapter browseListener = new BrowseSelectionListener(this);
		browsButton.addSelectionListener(browseListener);

		Composite compositeLocalProjectFolder = new Composite(grpLocation, SWT.NONE);
		compositeLocalProjectFolder.setLayout(new GridLayout(2, false));
		compositeLocalProjectFolder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Label lblLegacyRMWProjectFolder = new Label(compositeLocalProjectFolder, SWT.LEFT);
		lblLegacyRMWProjectFolder.setText(RMWEclipsePlugin.getResourceString("RMWNewProjectWizardPage_createControl_lblLegacyRMWProjectFolder_setText"));//$NON-NLS-1$ 
		griddata = new GridData();
		griddata.horizontalIndent = 20;
		lblLegacyRMWProjectFolder.setLayoutData(griddata);
		
		// Read-only, so only folders read from the repository can be chosen.
		cmbLegacyRMWProjectFolder = new Combo(compositeLocalProjectFolder, SWT.BORDER | SWT.READ_ONLY | SWT.DROP_DOWN);
		cmbLegacyRMWProjectFolder.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		SelectionAdapter folderListener = new FolderSelectionListener(this);
		cmbLegacyRMWProjectFolder.addSelectionListener(folderListener);		

		setControl(container);
	}
	private void LoadProjectsList(String RepPath) {
		// Called from the initial setText before the combo exists, so no folders are loaded until
		// the path next changes.
		if (cmbLegacyRMWProjectFolder == null)
			return;
		if (cmbLegacyRMWProjectFolder.getItemCount() > 0) {
			cmbLegacyRMWProjectFolder.removeAll();
			// Drops the folder chosen for the previous repository.
			sLegacyRMWFolderName = "";
		}
		if (RepPath == "")
			return;
		File f = new File(RepPath);
		if ((f.exists()) && (f.isFile()) && RepPath.lastIndexOf('.') >= 0){
			// The repository directory is the path without its extension plus a separator:
			// "/ws/RMWRepos/Demo.rwp" opens "/ws/RMWRepos/Demo/".
			String sWsDir = RepPath.substring(0,RepPath.lastIndexOf('.'))+File.separator;
			RntEngine r = RntEngine.getRntEngine();
			Repository rep = null;
			Query q = null;
			try
			{
			rep = r.openRepository( sWsDir );
			// The engine holds the open repository as current for the query, and it is reset
			// before the repository is closed.
			r.setRepository(rep);
			q = rep.PrepareCollection( "Folder", "" );
	
			// Walks the query cursor, adding the "Name" attribute of each "Folder" object.
			while ( !q.EOF() ) {
				cmbLegacyRMWProjectFolder.add(q.getObject().getStringAttr( "Name" ));
				q.MoveNext();
			}
			
			q.Close();
			q = null;
			r.resetRepository();
			rep.CloseRepository();
			rep.Close();
			}catch(Exception e){
				try { if (q != null) q.Close(); } catch (Exception e1) {}
				if (rep != null) {
					try { r.resetRepository(); } catch (Exception e1) {}
					try { rep.CloseRepository(); } catch (Exception e1) {}
					try { rep.Close(); } catch (Exception e1) {}
				}
				staRMWLegacyProjectFilename.update(IStatus.WARNING, e.toString());
				updateStatus();
			}
			// Preselects the first folder so a folder name is set without the user opening the
			// combo.
			if (cmbLegacyRMWProjectFolder.getItemCount() > 0) {
				cmbLegacyRMWProjectFolder.setText(cmbLegacyRMWProjectFolder.getItem(0));
				sLegacyRMWFolderName = cmbLegacyRMWProjectFolder.getText();
			}
		}
	}
	/**
	 * Workspace naming rules are checked first, then an existing project with that name is an
	 * error. Only a valid new name clears the status and, unless the user browsed, rewrites the
	 * path, whose listener then validates it and reloads folders.
	 */
	private void validateProjectName(String sProjectName) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IStatus status = workspace.validateName(sProjectName,IResource.PROJECT);
		boolean ok = true;
		
		if (!status.isOK()) {
			staProjectName.update(status.getSeverity(), status.getMessage());
			ok = false;
		}
		
		else if (workspace.getRoot().getProject(sProjectName).exists()){
			staProjectName.update(IStatus.ERROR,RMWMessages.getFormattedString(RMWEclipsePlugin.getResourceString("RMWNewProjectWizardPage_validateProjectName"),sProjectName)); //$NON-NLS-1$
			ok = false;
		}
		
		if (ok) {							
			staProjectName.update(IStatus.OK,""); //$NON-NLS-1$
			if (txtLegacyRMWProjectFilename != null) {
				if (!usersetRepository) {
					txtLegacyRMWProjectFilename.setText(workspace.getRoot().getLocation().toString()+ "/RMWRepos/" + sProjectName+".rwp");
				}
			}
		}
		
		updateStatus();
		// Stored even when invalid; the incomplete page is what keeps it from being used.
		fProjectName = sProjectName;
	}
	private void validateLegacyRMWProjectFilename(String fname){
		// Accepts only absolute paths ending in ".rwp", so "RMWRepos/x.rwp" is an error. The file
		// need not exist; LoadProjectsList simply loads nothing for a missing file.
		if (fname.endsWith(".rwp") && new File(fname).isAbsolute()) {
			staRMWLegacyProjectFilename.update(IStatus.OK,"");
		} else {
			staRMWLegacyProjectFilename.update(IStatus.ERROR,RMWEclipsePlugin.getResourceString("RMWNewProjectWizardPage_validateLegacyRMWProjectFilename"));//$NON-NLS-1$		
		}
	
		updateStatus();
		sLegacyRMWProjectFilename = fname;
	}
	private void updateStatus() {
		// An error or warning in either status makes the page incomplete and decides the message
		// shown.
		IStatus staMostSevere = StatusUtil.getMostSevere(new IStatus[] { staProjectName, staRMWLegacyProjectFilename});
		setPageComplete(staMostSevere.isOK());	
		applyToStatusLine(this, staMostSevere);
	}
	/**
	 * Non-empty error text goes to the error line and other non-OK text to the normal message. An
	 * OK status or an empty message clears both.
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
