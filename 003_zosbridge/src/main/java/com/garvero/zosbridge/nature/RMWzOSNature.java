/*
 * Marks a logical project as an RMW z/OS project; configure and deconfigure do nothing, so the
 * only state is the project the framework hands in.
 */
package com.garvero.zosbridge.nature;

import com.ibm.ftt.projects.core.logical.ILogicalProject;
import com.ibm.ftt.projects.core.logical.ILogicalProjectNature;

import org.eclipse.core.runtime.CoreException;

public class RMWzOSNature implements ILogicalProjectNature {


	/**
	 * This is the ID the z/OS model passes to hasNature and addNatureId.
	 */
	public static final String ID = "com.garvero.zosbridge.RMWzosnature"; //$NON-NLS-1$

	/**
	 * Stays null until setProject is called.
	 */
	private ILogicalProject project = null;

	/**
	 * @see com.ibm.ftt.projects.core.logical.ILogicalProjectNature#configure()
	 */
	public void configure() throws CoreException {		
	}

	/**
	 * @see com.ibm.ftt.projects.core.logical.ILogicalProjectNature#deconfigure()
	 */
	public void deconfigure() throws CoreException {
		
	}

	/**
	 * @see com.ibm.ftt.projects.core.logical.ILogicalProjectNature#getProject()
	 */
	public ILogicalProject getProject() {

		return project;
	}

	/**
	 * @see com.ibm.ftt.projects.core.logical.ILogicalProjectNature#setProject(com.ibm.ftt.projects.core.logical.ILogicalProject)
	 */
	public void setProject(ILogicalProject project) {

		this.project = project;
	}
}
