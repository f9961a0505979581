/*
 * Stand-in of the z/OS host IDE API (com.ibm.ftt), written from the calls of 003_zosbridge only:
 * logical projects are local folders (see LogicalProjectRegistry).
 */
package com.ibm.ftt.stub.internal;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.ibm.ftt.projects.core.logical.ILogicalFile;
import com.ibm.ftt.resources.core.IPhysicalResource;

/** A logical file: a local file. */
public class LocalFile extends LocalResource implements ILogicalFile {

	public LocalFile(LocalContainer parent, File location) {
		super(parent, location);
	}

	@Override
	public InputStream getContents() {
		try {
			return new FileInputStream(getLocation());
		} catch (IOException e) {
			FttStubPlugin.log("Cannot read " + getLocation(), e); //$NON-NLS-1$
			return null;
		}
	}

	@Override
	public String getFileExtension() {
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : name.substring(dot + 1);
	}

	/** The stored file's stamp is its last-modified time. */
	@Override
	public IPhysicalResource getPhysicalResource() {
		return getLocation()::lastModified;
	}
}
