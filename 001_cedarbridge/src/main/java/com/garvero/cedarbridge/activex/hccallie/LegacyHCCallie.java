/*
 * Drives a COM call-diagram control that is bound to a legacy hypercode workspace. The constructor
 * creates the control and initialises it with the workspace. It then fires the object-changed,
 * selection-changed, method-requested and show handlers, in that order. getDiagram selects an
 * object and saves the control's diagram as XML in a temp file. Close deinitialises the control
 * and releases both handles.
 */
package com.garvero.cedarbridge.activex.hccallie;

import com.garvero.cedarbridge.activex.hypercode.LegacyHCObject;
import com.garvero.cedarbridge.activex.hypercode.LegacyHCWorkspace;
import com.garvero.cedarbridge.activex.util.RMWReleaseMemory;
import com.garvero.cedarbridge.hccallie.HCCallie;
import com.garvero.cedarbridge.hccallie.HCCallieException;
import com.garvero.cedarbridge.hypercode.HCObject;

import java.io.File;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyHCCallie extends HCCallie {
	DispatchPtr dp = null;
	DispatchPtr dpTDiagram = null;
	LegacyHCWorkspace hcws = null;

	public LegacyHCCallie(LegacyHCWorkspace hcws) throws HCCallieException {
		try {
			this.hcws = hcws;
			dp = new DispatchPtr("HCCallieOCX.HCCallie");
			dp.invoke("Init",hcws.getDispatchPtr(),"HCCallie","Callie");
			dp.invoke("HCWS_ObjectIDChanged");
			dp.invoke("HCWS_SelectedChanged");
			dp.invoke("HCWS_MethodRequested","HCSource","CheckSegment","",Boolean.FALSE);
			dp.invoke("UserControl_Show");
		} catch (COMException e) {
			throw new HCCallieException(e);
		}
	}
	
	/**
	 * Returns a new temp file named rmw_*.xml, which the caller must delete. An earlier diagram
	 * handle is closed first, so only the latest one stays open. On failure, the temp file is
	 * deleted if it was created.
	 */
	public File getDiagram(HCObject hcObjID) throws HCCallieException {
		File diagramFile = null;
		try {
	    	// Any HCObject other than LegacyHCObject causes a ClassCastException, which the catch
	    	// also wraps.
	    	dp.invoke("SelectNode",((LegacyHCObject)hcObjID).getDispatchPtr());
			if (dpTDiagram != null) {
				dpTDiagram.close();
				dpTDiagram = null;
			}
			dpTDiagram = (DispatchPtr)dp.invoke("GetDiagram");
			diagramFile = File.createTempFile("rmw_",".xml");
			dpTDiagram.invoke("SaveXML",diagramFile.getAbsolutePath());
		} catch (Exception e) {
			if (diagramFile != null)
				diagramFile.delete();
			throw new HCCallieException(e);
		}
		return diagramFile;
	}
	
	public void setMode(int mode) throws HCCallieException {
		try {
 			dp.invoke("SetMode",mode);
			} catch (COMException e) {
				throw new HCCallieException(e);
			}
	}
	
	public void Close() throws HCCallieException {
		try {
			dp.invoke("DeInit");
			// no diagram exists unless getDiagram was called
			if (dpTDiagram != null)
				dpTDiagram.close();
	  		dp.close();
	  	} catch (COMException e) {
			throw new HCCallieException(e);
	  	}
		// Nulling both fields means finalize receives only nulls after an explicit Close.
		dp = null;
		dpTDiagram = null;
	}

	public void finalize() {
		RMWReleaseMemory.DeInit(dp);
		RMWReleaseMemory.Free(dpTDiagram);
	}
}
