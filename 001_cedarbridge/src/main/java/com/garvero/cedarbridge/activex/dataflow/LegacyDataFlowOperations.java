/*
 * Exposes data-flow queries by forwarding them to one COM automation object reached through a
 * Jawin dispatch pointer, with COM failures rethrown as DFException. The constructor creates that
 * object, and close releases it, so close belongs after the last call. Most methods pass their
 * arguments unchanged to the COM method of the same name and wrap any returned dispatch pointer in
 * a LegacyRRecordset or LegacyRCollection. getDFRelationships is the one composite path: it reads
 * the relationship rows for a node's offset and size, maps each row to a target range, and
 * resolves the objects in that range into DFRelationshipNode children through createDFObjectNode.
 * Both of these methods work only when the node's workspace is a LegacyHCWorkspace, and return
 * null otherwise.
 */
package com.garvero.cedarbridge.activex.dataflow;

import com.garvero.cedarbridge.activex.hypercode.LegacyHCWorkspace;
import com.garvero.cedarbridge.activex.util.LegacyRCollection;
import com.garvero.cedarbridge.activex.util.LegacyRRecordset;
import com.garvero.cedarbridge.dataflow.DFException;
import com.garvero.cedarbridge.dataflow.DFObjectNode;
import com.garvero.cedarbridge.dataflow.DFRelationshipNode;
import com.garvero.cedarbridge.dataflow.DataFlowOperations;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.hypercode.HCWorkspace;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.util.RCollection;
import com.garvero.cedarbridge.util.RDatabase;
import com.garvero.cedarbridge.util.RRecordset;

import java.util.ArrayList;
import java.util.Collection;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyDataFlowOperations extends DataFlowOperations {

	/**
	 * The single COM dispatch pointer shared by every method. It is set only in the constructor
	 * and released only by close.
	 */
	DispatchPtr	dpDataFlowOperations	=	null;

	// Constructor
	public LegacyDataFlowOperations() throws DFException {

		try	{
			// Creating the object by its registered program ID can fail with COMException, which
			// is rethrown as DFException, so no instance exists without a live pointer.
			dpDataFlowOperations = new DispatchPtr("DataFlowOperations.DataFlowWS");
		}
		catch(COMException lce) {
        	throw new DFException(lce);
        }
	}

	/**
	 * Returns null rather than an empty list when the node is null, when its workspace is not a
	 * LegacyHCWorkspace, or when no relationship row maps to a positive offset. The direction
	 * value is passed to the COM query unchanged.
	 */
	public Collection getDFRelationships(DFObjectNode dfnode, short direction) throws DFException {

		if (dfnode == null)
			return null;

		HCWorkspace hcws = dfnode.getHCWS();
		IRntObject rntoProgram = dfnode.getRntOProgram();

		ArrayList result = null;

		if (hcws != null && hcws instanceof LegacyHCWorkspace) {
			LegacyHCWorkspace lhcws = (LegacyHCWorkspace)hcws;
			DispatchPtr dpHCWS = lhcws.getDispatchPtr();

			DispatchPtr database = null;
			DispatchPtr rsRelationships = null;
			try {
				// The project database comes from the workspace's own dispatch pointer and is
				// closed in the finally block below.
				database = (DispatchPtr)dpHCWS.get("ProjectDB");

				// The relationship kinds are passed as one comma-separated string of quoted names,
				// which limits the query to those five kinds.
				rsRelationships = (DispatchPtr)dpDataFlowOperations.invokeN("GetOSRelationships",
				    new Object[]{new Integer(dfnode.getOffset()), new Integer(dfnode.getSize()), new Integer(direction),"\"move\",\"cast\",\"comp+\",\"comp*\",\"comp@\"",database});

				// Walks the recordset until EOF. The MoveNext at the end of the body is what moves
				// the loop forward, so every branch must reach it or the loop never ends.
				while (! (Boolean)rsRelationships.get("EOF")) {
					DispatchPtr fields = (DispatchPtr)rsRelationships.get("Fields");

					// Each field pointer is closed right after its value is read, so only one
					// field is held at a time. The Fields pointer is closed once all five values
					// are read.
					DispatchPtr field = (DispatchPtr)fields.get("Item", "RelID");
					String sRelID = (String)field.get("Value");
					field.close();

					field = (DispatchPtr)fields.get("Item", "Offset1");
					// Numeric values are cast straight to Integer. A value of any other COM type
					// throws ClassCastException, which the COMException handler does not catch.
					int nOffset1 = ((Integer)field.get("Value")).intValue();
					field.close();

					field = (DispatchPtr)fields.get("Item", "Size1");
					int nSize1 = ((Integer)field.get("Value")).intValue();
					field.close();

					field = (DispatchPtr)fields.get("Item", "Offset2");
					int nOffset2 = ((Integer)field.get("Value")).intValue();
					field.close();

					field = (DispatchPtr)fields.get("Item", "Size2");
					int nSize2 = ((Integer)field.get("Value")).intValue();
					field.close();
					fields.close();

					// result has the form "offset|size"
					String sOffsetSize = (String)dpDataFlowOperations.invokeN("MoveOffsetEx", new Object[]
				         {sRelID, new Integer(nOffset1), new Integer(nSize1), new Integer(nOffset2), new Integer(nSize2), new Integer(dfnode.getOffset()), new Integer(dfnode.getSize())});

					// Splits the "offset|size" reply at the first '|'. For example, "1200|8" gives
					// offset "1200", and the size is read from index 5 to give "8". A reply
					// without '|' makes indexOf return -1, and substring then throws.
					String sOffset = sOffsetSize.substring(0, sOffsetSize.indexOf('|'));
					String sSize = sOffsetSize.substring(sOffset.length()+1);

					int newOffset = Integer.parseInt(sOffset);
					int newSize = Integer.parseInt(sSize);

					// Rows whose mapped offset is zero or negative are skipped. The list is
					// created only for the first row that is kept, which is why the method can
					// return null.
					if (newOffset > 0) {
						if (result == null)
							result = new ArrayList();

						DFRelationshipNode dfrn = new DFRelationshipNode(sRelID);
						// The range key is the offset and size joined by a tab, for example
						// "1200\t8".
						DispatchPtr dpOSInfoCollection = (DispatchPtr)dpDataFlowOperations.invokeN("GetOSInfoEx", new Object[]{database, new Integer(newOffset).toString() + "\t" + new Integer(newSize).toString()});
						String s = (String)dpOSInfoCollection.get("sCaption");
						int nCaptionBestOS = ((Integer)dpOSInfoCollection.get("lBestOS")).intValue();

						DispatchPtr dpCollection = (DispatchPtr)dpOSInfoCollection.get("clcOSInfo");
						int nCollectionCount = ((Integer)dpCollection.invoke("Count")).intValue();
						ArrayList alObjects = new ArrayList();

						// The COM collection is indexed from 1, so the loop runs from 1 to Count
						// inclusive.
						for (int i=1; i<=nCollectionCount; i++) {
							DispatchPtr dpOSInfo = (DispatchPtr)dpCollection.invoke("Item", new Integer(i));

							String sHCID = (String)dpOSInfo.get("sHCID");
							// we dont seem to need these
							String s1 = (String)dpOSInfo.get("sOffSize");

							HCObject hcobject = null;
							try {
								hcobject = lhcws.getHCObject(sHCID);
							}
							catch (HCException hce) {
								 // Rethrowing here still runs the finally block, which closes the
								 // recordset and the database.
								 throw new DFException (hce);
							}

							// When the object has no Constructs row, createDFObjectNode returns
							// null, and that null is added as a child.
							alObjects.add(this.createDFObjectNode(rntoProgram, hcws, hcobject));

							dpOSInfo.close();
						}

						dpCollection.close();
						dpOSInfoCollection.close();

						dfrn.addChildren(alObjects);
						result.add(dfrn);
					}

					rsRelationships.invoke("MoveNext");
				}
			}
			catch(COMException lce) {
	        	throw new DFException(lce);
	        }
			finally {
				// Releases the recordset and the database whether the loop ends normally or by
				// exception. The per-row pointers are closed inside the loop.
				if (rsRelationships != null)
					rsRelationships.close();
				if (database != null)
					database.close();
			}
        }

        return result;
	}

	/**
	 * Builds a node from the Offset and Size stored in the Constructs row whose ID equals the
	 * object's ID. Returns null if any argument is null, if the workspace is not a
	 * LegacyHCWorkspace, or if no row matches.
	 */
	public DFObjectNode createDFObjectNode(IRntObject rntoProgram, HCWorkspace hcws, HCObject hcobject) throws DFException {
		if (hcws != null && hcws instanceof LegacyHCWorkspace && rntoProgram != null && hcobject != null) {
			LegacyHCWorkspace lhcws = (LegacyHCWorkspace)hcws;
			DispatchPtr dpHCWS = lhcws.getDispatchPtr();
			DFObjectNode dfobjectnode = null;

			DispatchPtr database = null;
			DispatchPtr rsConstructs = null;
			try {
				database = (DispatchPtr)dpHCWS.get("ProjectDB");
				rsConstructs = (DispatchPtr)database.invoke("OpenRecordset", "Constructs");

				// Seek searches on the recordset's current index, so the ID index must be set
				// before the lookup.
				rsConstructs.put("Index", "ID");
				String sObjectID = hcobject.getObjectID();
				rsConstructs.invoke("Seek", "=", sObjectID);
				// NoMatch is true after a failed Seek. In that case dfobjectnode stays null and
				// null is returned.
				boolean found = !(Boolean)rsConstructs.get("NoMatch");
				int nOffset;
				int nSize;

				if (found) {
					DispatchPtr fields = (DispatchPtr)rsConstructs.get("Fields");
					DispatchPtr field = (DispatchPtr)fields.get("Item", "Offset");
					nOffset = ((Integer)field.get("Value")).intValue();
					field.close();

					field = (DispatchPtr)fields.get("Item", "Size");
					nSize = ((Integer)field.get("Value")).intValue();
					field.close();

					fields.close();

					dfobjectnode = new DFObjectNode(nOffset, nSize, rntoProgram, hcws, hcobject);
				}
			}
			catch(COMException lce) {
	        	// COM failures and HCException from reading the object ID are both rethrown as
	        	// DFException after the finally block has closed the recordset and the database.
	        	throw new DFException(lce);
	        }
	        catch (HCException hce) {
		        throw new DFException(hce);
		    }
			finally {
				if (rsConstructs != null)
					rsConstructs.close();
				if (database != null)
					database.close();
			}

			return dfobjectnode;
        }

        return null;
	}

	public void close () {
		// Releases the shared pointer. The field is not cleared, so later calls still use the
		// released pointer.
		dpDataFlowOperations.close();
	}

	public void CloseProjectDatabase() throws DFException {
		try{
		    // Like the wrappers below, this catches every Exception, not just COMException, so
		    // casting errors inside the try also surface as DFException.
		    dpDataFlowOperations.invokeN("CloseProjectDatabase",null);
		} catch (Exception e) {
		    throw new DFException(e);
		}
	}

	public void OpenProjectDatabase(String DBName) throws DFException {
		try{
		    dpDataFlowOperations.invokeN("OpenProjectDatabase",new Object[]{DBName});
		} catch (Exception e) {
		    throw new DFException(e);
		}
	}

	public void CleanupSources(String WorkDir, String ProjectID,boolean CheckImpact) throws DFException {
		try{
		    dpDataFlowOperations.invokeN("CleanupSources",new Object[]{WorkDir, ProjectID,new Boolean(CheckImpact)});
		} catch (Exception e) {
		    throw new DFException(e);
		}
	}

	public boolean ImportProgram(IRntObject objHypercode,String WorkDir, boolean CheckImpact) throws DFException {
		Boolean res;
		try{
		    // The reply is cast to Boolean inside the try. A null reply would make booleanValue
		    // throw NullPointerException outside the try, and that exception is not wrapped.
		    res = (Boolean)dpDataFlowOperations.invokeN("ImportProgram",new Object[]{objHypercode, WorkDir, new Boolean(CheckImpact)});
		} catch (Exception e) {
		    throw new DFException(e);
		}

		return res.booleanValue();
	}

	public void CheckProgram(String objName, String WorkDir, String ProjectID,boolean CheckImpact) throws DFException{
		try{
		    dpDataFlowOperations.invokeN("CheckProgram",new Object[]{objName, WorkDir, ProjectID,new Boolean(CheckImpact)});
		} catch (Exception e) {
		    throw new DFException(e);
		}
	}

	public int GetProgramStatus(String objName) throws DFException{
		Integer res;
		try{
		    res = (Integer)dpDataFlowOperations.invokeN("GetProgramStatus",new Object[]{objName});
		} catch (Exception e) {
		    throw new DFException(e);
		}
		// The unboxing happens after the try, so a null reply is not turned into a DFException.
		return res.intValue();
	}

	public void LetProgramStatus(String objName, int s) throws DFException{
		try{
		    dpDataFlowOperations.invokeN("LetProgramStatus",new Object[]{objName,new Integer(s)});
		} catch (Exception e) {
		    throw new DFException(e);
		}
	}

	public RRecordset GlobalDiagramInfo(String PortType) throws DFException{
		DispatchPtr res= null;
		try{
		    res = (DispatchPtr)dpDataFlowOperations.invokeN("GlobalDiagramInfo",new Object[]{PortType});
		} catch (Exception e) {
		    throw new DFException(e);
		}
        // Reaching this line means the call returned normally, because every exception is
        // rethrown. The wrapper holds whatever pointer the COM method returned.
        return new LegacyRRecordset(res);
	}

	public void MoveOffset(String RelID, int FromOffset, int FromSize, int ToOffset, int ToSize, int Offset, int Size, int NewOffset, int NewSize, boolean InterProgram) throws DFException{
		try{
		    // The ten arguments are passed in declaration order, with the ints boxed as Integer
		    // and the flag as Boolean.
		    dpDataFlowOperations.invokeN("MoveOffset",new Object[]{RelID, new Integer(FromOffset), new Integer(FromSize), new Integer(ToOffset), new Integer(ToSize), new Integer(Offset), new Integer(Size), new Integer(NewOffset), new Integer(NewSize), new Boolean(InterProgram)});
		} catch (Exception e) {
		    throw new DFException(e);
		}
	}

	public RRecordset GetOriginRels(int Offset1, int Size1, int Offset2, int Size2, RDatabase db) throws DFException{
		DispatchPtr res= null;
		try{
		    // The database is passed as its underlying dispatch pointer. A null db throws
		    // NullPointerException inside the try, so it surfaces as DFException.
		    res = (DispatchPtr)dpDataFlowOperations.invokeN("GetOriginRels",new Object[]{new Integer(Offset1), new Integer(Size1), new Integer(Offset2), new Integer(Size2), db.getDispatchPtr()});
		} catch (Exception e) {
		    throw new DFException(e);
		}
        return new LegacyRRecordset(res);
	}

	public RRecordset GetVarDepends(String HCID, int Index, RDatabase db, String relType) throws DFException{
		DispatchPtr res= null;
		try{
		    res = (DispatchPtr)dpDataFlowOperations.invokeN("GetVarDepends",new Object[]{HCID, new Integer(Index), db.getDispatchPtr(), relType});
		} catch (Exception e) {
		    throw new DFException(e);
		}
        return new LegacyRRecordset(res);
	}

	public RRecordset GetVarInitDependence(String DeclHCID, RDatabase db) throws DFException{
		DispatchPtr res= null;
		try{
		    res = (DispatchPtr)dpDataFlowOperations.invokeN("GetVarInitDependence",new Object[]{DeclHCID, db.getDispatchPtr()});
		} catch (Exception e) {
		    throw new DFException(e);
		}
        return new LegacyRRecordset(res);
	}

	public RRecordset GetVarRelationships(String HCID, int Index, String DataFlowRels, RDatabase db) throws DFException{
		DispatchPtr res= null;
		try{
		    res = (DispatchPtr)dpDataFlowOperations.invokeN("GetVarRelationships",new Object[]{HCID, new Integer(Index), DataFlowRels, db.getDispatchPtr()});
		} catch (Exception e) {
		    throw new DFException(e);
		}
        return new LegacyRRecordset(res);
	}

	public RRecordset GetOSRelationships(int Offset, int Size, int Index, String DataFlowRels, RDatabase db) throws DFException{
		DispatchPtr res= null;
		try{
		    res = (DispatchPtr)dpDataFlowOperations.invokeN("GetOSRelationships",new Object[]{new Integer(Offset), new Integer(Size), new Integer(Index), DataFlowRels, db.getDispatchPtr()});
		} catch (Exception e) {
		    throw new DFException(e);
		}
        return new LegacyRRecordset(res);
	}

	public RRecordset GetVarPort(String HCID, String objName) throws DFException{
		DispatchPtr res= null;
		try{
		    res = (DispatchPtr)dpDataFlowOperations.invokeN("GetVarPort",new Object[]{HCID, objName});
		} catch (Exception e) {
		    throw new DFException(e);
		}
        return new LegacyRRecordset(res);
	}

	public RRecordset GetVarExternalRels(String HCID, RDatabase db) throws DFException{
		DispatchPtr res= null;
		try{
		    // Uses invoke with the arguments listed one by one instead of invokeN with an array.
		    // The arguments are still the ID and the database pointer.
		    res = (DispatchPtr)dpDataFlowOperations.invoke("GetVarExternalRels",HCID, db.getDispatchPtr());
		} catch (Exception e) {
		    throw new DFException(e);
		}
        return new LegacyRRecordset(res);
	}

	public RRecordset GetOSPort(int Offset, int Size, int Index, String objName) throws DFException{
		DispatchPtr res= null;
		try{
		    res = (DispatchPtr)dpDataFlowOperations.invokeN("GetOSPort",new Object[]{new Integer(Offset), new Integer(Size), new Integer(Index), objName});
		} catch (Exception e) {
		    throw new DFException(e);
		}
        return new LegacyRRecordset(res);
	}

	public RRecordset GetOSConst(int Offset, int Size,String ConstRelString, RDatabase db) throws DFException{
		DispatchPtr res= null;
		try{
		    res = (DispatchPtr)dpDataFlowOperations.invokeN("GetOSConst",new Object[]{new Integer(Offset), new Integer(Size), ConstRelString, db.getDispatchPtr()});
		} catch (Exception e) {
		    throw new DFException(e);
		}
        return new LegacyRRecordset(res);
	}

	public RCollection FindPairedPort(RRecordset rsPort, int Index, boolean ShowCommonArea) throws DFException{
		DispatchPtr res= null;
		try{
		    // The port recordset is passed as its underlying dispatch pointer, together with the
		    // boxed index and flag.
		    res = (DispatchPtr)dpDataFlowOperations.invoke("FindPairedPort", rsPort.getDispatchPtr(), new Integer(Index), new Boolean(ShowCommonArea));
		} catch (Exception e) {
		    // Prints the cause to standard output before rethrowing. This is the only method here
		    // that does so.
		    System.out.println("Exception in FindPairedPort"+e);
		    throw new DFException(e);
		}
        return new LegacyRCollection(res);
	}

	public RRecordset GetPairedPorts(RRecordset rsPort, int Index, boolean ShowCommonArea) throws DFException{
		DispatchPtr res= null;
		try{
		    res = (DispatchPtr)dpDataFlowOperations.invoke("GetPairedPorts", rsPort.getDispatchPtr(), new Integer(Index), new Boolean(ShowCommonArea));
		} catch (Exception e) {
		    throw new DFException(e);
		}
        return new LegacyRRecordset(res);
	}

	public RCollection GetReferObjName(String objName,String referName, String PortType) throws DFException{
		DispatchPtr res= null;
		try{
		    res = (DispatchPtr)dpDataFlowOperations.invokeN("GetReferObjName",new Object[]{objName, referName, PortType});
		} catch (Exception e) {
		    throw new DFException(e);
		}
        return new LegacyRCollection(res);
	}

	public boolean CheckRefMap(boolean changed) throws DFException{
		Boolean res;
		try{
		    res = (Boolean)dpDataFlowOperations.invokeN("CheckRefMap",new Object[]{new Boolean(changed)});
		} catch (Exception e) {
		    throw new DFException(e);
		}
		return res.booleanValue();
	}

	public void SetProjectID(String Value) throws DFException{
		try{
		    dpDataFlowOperations.invokeN("SetProjectID",new Object[]{Value});
		} catch (Exception e) {
		    throw new DFException(e);
		}
	}

	public void SetWorkDir(String Value) throws DFException{
		try{
		    dpDataFlowOperations.invokeN("SetWorkDir",new Object[]{Value});
		} catch (Exception e) {
		    throw new DFException(e);
		}
	}

	public void FillRefMap(boolean rewrite) throws DFException{
		try{
		    dpDataFlowOperations.invokeN("FillRefMap",new Object[]{new Boolean(rewrite)});
		} catch (Exception e) {
		    throw new DFException(e);
		}
	}

	public String GetPortCaptionPrefix(String PortType, int Index) throws DFException{
		try{
			// The result is cast and returned inside the try, so a reply that is not a String also
			// surfaces as DFException.
			return (String)dpDataFlowOperations.invokeN("GetPortCaptionPrefix",new Object[]{PortType,new Integer(Index)});
		} catch (Exception e) {
		    throw new DFException(e);
		}
	}
}
