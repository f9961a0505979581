/*
 * Declares the data-flow analysis back end. Subclasses open and close a project database, import
 * and check programs, read and set program status, and answer queries about variables, ports and
 * relationships as RRecordset or RCollection results. Every operation except the constructor and
 * close reports failure as DFException, so callers handle one checked type. createDFObjectNode
 * builds a DFObjectNode from a repository object, hypercode workspace and hypercode object.
 * getDFRelationships returns a Collection for such a node in a chosen direction.
 */
package com.garvero.cedarbridge.dataflow;

import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.hypercode.HCWorkspace;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.util.RCollection;
import com.garvero.cedarbridge.util.RDatabase;
import com.garvero.cedarbridge.util.RRecordset;

import java.util.Collection;

/**
* Class DataFlowOperations 
*/
public abstract class DataFlowOperations
{

/**
* Default constructor
*/
	public DataFlowOperations() {  super(); };
	public abstract void close();
    
	/**
	 * Direction codes for the short argument of getDFRelationships: backward is 0, forward is 1.
	 */
	public static final short directionBackward = 0;
	public static final short directionForward= 1;
	
	public abstract Collection getDFRelationships(DFObjectNode _dfNode, short Direction) throws DFException;
	public abstract DFObjectNode createDFObjectNode (IRntObject _rntoObject, HCWorkspace _hcws, HCObject hcobj) throws DFException;

    /**
     * CloseProjectDatabase takes no argument, while OpenProjectDatabase takes the database file
     * name, so which database is closed depends on state kept by the subclass.
     */
    public abstract void CloseProjectDatabase  ()
    throws DFException; 
    	
    public abstract void OpenProjectDatabase (String sProjectMDB)
    throws DFException;  
    
    public abstract void CleanupSources (String folderPath, String projectName, boolean releaseFlag)
    throws DFException;  
    
    
    public abstract boolean ImportProgram (IRntObject program, String project, boolean force)
    throws DFException; 
    
    
    public abstract void CheckProgram (String projectId, String fileId, String objectKey, boolean force)
    throws DFException; 
    
    public abstract int GetProgramStatus (String fileId)
   throws DFException; 
    
    public abstract void LetProgramStatus (String fileId, int status)
    throws DFException; 
    
    public abstract RRecordset GlobalDiagramInfo (String logic)
    throws DFException; 
    
    public abstract void MoveOffset (String projectId, int ownerId, int sel, int line, int column, int offsetSym, int offsetLine, int ofsetCol, int beforeRel, boolean moveAll)
    throws DFException;
    
    /**
     * Many queries take an RDatabase, so the caller chooses which database is read; GetVarPort,
     * GetOSPort and GetReferObjName take none.
     */
    public abstract RRecordset GetOriginRels(int owner_id, int var_id, int type, int core, RDatabase base)
	throws DFException;
    
    public abstract RRecordset GetVarDepends(String VarId, int Type, RDatabase base, String project)
	throws DFException;  
    
    public abstract RRecordset GetVarInitDependence(String VarId, RDatabase base)
	throws DFException;  
  
    /**
     * Recursive is a String here, in GetOSRelationships and in GetOSPort, but an int in
     * GetOSConst.
     */
    public abstract RRecordset GetVarRelationships(String VarId, int Side, String Recursive, RDatabase base)
	throws DFException;  
    
    public abstract RRecordset GetOSRelationships(int SymId, int Type, int Side, String Recursive, RDatabase base) 
	throws DFException;
    
    public abstract RRecordset GetVarPort(String VarId, String project) 
	throws DFException;
    
    public abstract RRecordset GetVarExternalRels(String VarId, RDatabase base)
	throws DFException;  
    
    public abstract RRecordset GetOSPort(int SymId, int Type, int Side, String Recursive) 
	throws DFException;

    public abstract RRecordset GetOSConst(int SymId, int Recursive, String Port, RDatabase base)
    throws DFException;

    /**
     * FindPairedPort and GetPairedPorts take the same inputs, a port recordset, a port id and a
     * forward flag; one returns an RCollection and the other an RRecordset.
     */
    public abstract RCollection FindPairedPort(RRecordset Ports, int PortId, boolean Forward) 
    throws DFException;

    public abstract RRecordset GetPairedPorts(RRecordset Ports, int PortId, boolean Forward) 
	throws DFException;

    public abstract RCollection GetReferObjName(String ObjId, String Dir, String legacy) 
	throws DFException;

    public abstract boolean CheckRefMap(boolean VarDep) 
    throws DFException;

    public abstract void SetProjectID(String pid) 
    throws DFException;
    
    public abstract void SetWorkDir(String pid) 
    throws DFException;
    
    public abstract void FillRefMap(boolean force) 
    throws DFException;

    public abstract String GetPortCaptionPrefix(String VarId, int dir)
    throws DFException;
    


 }
