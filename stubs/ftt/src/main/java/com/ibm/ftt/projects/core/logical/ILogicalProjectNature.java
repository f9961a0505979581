/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.projects.core.logical;

import org.eclipse.core.runtime.CoreException;

/**
 * A nature of a logical project, declared on the extension point com.ibm.ftt.stub.logicalNatures:
 * &lt;nature id="..." class="..."/&gt;. ILogicalProject.addNatureId and removeNatureId create one,
 * call setProject and then configure or deconfigure.
 */
public interface ILogicalProjectNature {

	void configure() throws CoreException;

	void deconfigure() throws CoreException;

	ILogicalProject getProject();

	void setProject(ILogicalProject project);
}
