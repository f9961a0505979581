/*
 * Drives the workspace preference page and the project property page through their widgets, then
 * checks where the values land. The checks cover the preference store, project properties, and the
 * options file that a full build writes into the catalog. Each dialog is opened without blocking,
 * then edited, applied with performOk and closed, all inside one Ui.sync block.
 */
package com.garvero.eclipse.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

import com.garvero.eclipse.PreferenceConstants;
import com.garvero.eclipse.frontend.util.RMWUtil;

public class OptionPagesTest {

	/**
	 * Key of the COBOL HyperCode switch, looked up per project through
	 * PreferenceConstants.getProperty.
	 */
	private static final String ENABLE_HC = "Project:Verification_COBOL_EnableHyperCode";

	/**
	 * setSelection alone notifies no listeners, so a Selection event is sent to make the page
	 * react as it would to a click.
	 */
	private static void click(Button b, boolean selected) {
		b.setSelection(selected);
		b.notifyListeners(SWT.Selection, null);
	}

	private static Shell shell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}

	@Test
	public void preferencePageStoresTheMapsFields() throws Exception {
		String id = "com.garvero.eclipse.frontend.preferences.BAVWorkspaceOptions";
		Ui.sync(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell(), id, null, null);
			// Not blocking on open lets this same block edit the page and close the dialog.
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell s = dialog.getShell();
			((Text) Ui.after(s, Label.class, "Call depth:")).setText("5");
			click(Ui.find(s, Button.class, ".cob"), false);
			assertTrue(((PreferencePage) dialog.getSelectedPage()).performOk());
			dialog.close();
			return null;
		});
		assertEquals("5", PreferenceConstants.getPreferenceStore().getString("HyperCode_Callie_CallDepth"));
		// Flags are written as ext=bool, joined with |. Unchecking .cob set its flag to false and
		// left .cbl and .cobol true.
		assertEquals(".cbl=true|.cob=false|.cobol=true", PreferenceConstants.getPreferenceStore().getString("Registration_Cobol"));
		// With .cob off, the lookup for cob gives null while cbl still maps to COBOL.
		assertNull(RMWUtil.getObjectType("cob"));
		assertEquals("COBOL", RMWUtil.getObjectType("cbl"));
		// Reset so that later tests see the default registration.
		PreferenceConstants.getPreferenceStore().setToDefault("Registration_Cobol");
	}

	@Test
	public void propertyPageFlagSwitchesBetweenProjectAndWorkspace() throws Exception {
		IProject p = Ui.project("OptionPagesTest", "com.garvero.eclipse.RMWNature");
		String id = "com.garvero.eclipse.frontend.properties.ProjectProperties";
		Ui.sync(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(shell(), p, id, null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			Shell s = dialog.getShell();
			Button flag = Ui.find(s, Button.class, "Use the project's own settings (VerificationProject)");
			Button hc = Ui.find(s, Button.class, "Build HyperCode for COBOL programs");
			// Before the project flag is set, the HyperCode box is disabled and shows checked.
			assertFalse(hc.isEnabled());
			assertTrue(hc.getSelection());
			click(flag, true);
			assertTrue(hc.isEnabled());
			click(hc, false);
			assertTrue(((PreferencePage) dialog.getSelectedPage()).performOk());
			dialog.close();
			return null;
		});
		// With the flag on, the project's own false is returned. Setting VerificationProject to
		// false makes the lookup return true again.
		assertEquals("false", PreferenceConstants.getProperty(ENABLE_HC, p));
		PreferenceConstants.setResourceProperty(p, "VerificationProject", "false");
		assertEquals("true", PreferenceConstants.getProperty(ENABLE_HC, p));
	}

	@Test
	public void projectOptionReachesTheWorkbenchOptionsFile() throws Exception {
		IProject p = Ui.rmwProject("OptionFileTest");
		Ui.idle();
		String id = "com.garvero.eclipse.frontend.properties.ProjectProperties";
		Ui.sync(() -> {
			PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(shell(), p, id, null, null);
			dialog.setBlockOnOpen(false);
			dialog.open();
			click(Ui.find(dialog.getShell(), Button.class, "Dead code analysis"), false);
			assertTrue(((PreferencePage) dialog.getSelectedPage()).performOk());
			dialog.close();
			return null;
		});
		// The options file is only checked after a full build.
		p.build(IncrementalProjectBuilder.FULL_BUILD, null);
		File options = new File(Ui.catalog(p), "Projects/OptionFileTest/Options.Project.xml");
		// Picks the DeadCodeAnalysis flag of the COBOL case. If the node is missing, evaluate
		// returns an empty string and the assert fails.
		assertEquals("false", XPathFactory.newInstance().newXPath().evaluate("//CASE[@ID='COBOL']/BOOL[@NAME='DeadCodeAnalysis']/@VALUE",
				DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(options)));
		Ui.delete(p);
	}
}
