/*
 * Wraps a COM hypercode file handle and returns its name and ID. The getters throw HCException
 * once the handle is null, as it is after Close.
 */
package com.garvero.cedarbridge.activex.hypercode;

import java.io.File;

import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCFile;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyHCFile extends HCFile
{
	private DispatchPtr hcFile = null;

	public LegacyHCFile(DispatchPtr _hcFile)
	{
		this.hcFile = _hcFile;
	}

	public String getFileName() throws HCException
	{
		try {
			if (hcFile != null)
				return ((String)hcFile.get("FileName")).replace('/', File.separatorChar);
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	}
		catch (COMException e)
		{
			throw new HCException(e);
    	}
	}

	public String getFileId() throws HCException
	{
		try {
			if (hcFile != null)
				return (String)hcFile.get("FileId");
			else
				throw new HCException(this.getClass().getName() + " is null.");
    	}
		catch (COMException e)
		{
			throw new HCException(e);
    	}
	}

	public void Close()
	{
		if (hcFile != null)
			hcFile.close();
		hcFile = null;
	}

	/**
	 * Cleans up JNI references for proper garbage collection.
	 */
	public void finalize()
	{
		RMWReleaseMemory.Free(this.hcFile);
	}
}
