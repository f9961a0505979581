/*
 * Builds, for one workspace file in an RMW project, a lookup from lowercase paths to FileInfo
 * pairs, and opens the file's hypercode database. The pairs cover the file's own repository object
 * and every object reached from it through an R_USE relation, each pairing a hypercode file with a
 * workspace or system file object. The constructor runs init, which does all the work while the
 * repository is set on the shared RntEngine. Close releases the database and the gathered
 * hypercode files.
 */
package com.garvero.eclipse.model;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.hypercode.HCDatabase;
import com.garvero.cedarbridge.hypercode.HCEngine;
import com.garvero.cedarbridge.hypercode.HCFile;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Query;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RntEngine;
import com.garvero.cedarbridge.repository.erd.ERDModel;
import com.garvero.cedarbridge.repository.erd.ERDRelation;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.nature.RMWNature;

import java.util.HashMap;
import java.util.Map;

public class HCContext {

	/**
	 * Pairs a hypercode file with the file object it maps to; the HCFile is null when the
	 * database's file map has no entry under the path.
	 */
	public class FileInfo {
		private HCFile hcFile;
		private Object iFile;
		
		public FileInfo(HCFile _hcFile, Object _iFile) {
			hcFile = _hcFile;
			iFile = _iFile;
		}
		public HCFile getHcFile() {
			return hcFile;	
		}
		public Object getIFile() {
			return iFile;	
		}
	}
	
	private Object 			srcFile;
	private String			srcObjectID;
	private HCDatabase 		srcDB;
	/**
	 * Keys are lowercase paths, from either the "Source" attribute or the project-relative
	 * "OriginalSource" path; e.g. Source "SRC/A.CBL" is stored as "src/a.cbl". Null until init
	 * gets past its early returns.
	 */
	private HashMap 		srcUseFiles; 

	public HCContext(Object file) throws LegacyException{
		init(file);
	}

	public void init(Object file) throws LegacyException {

		// A null file or a file with no RMW nature leaves every field unset, so the getters and
		// getFileInfo return null.
		if (file == null)
			return;

		RMWNature prj = RMWModel.getRMWModel().getRMWNature(file);
		if (prj == null)
			return;

		srcFile = file;
		srcUseFiles = new HashMap();
		
		try {
			Repository rep = prj.getRepository();
			IProjectInfoProvider provider = prj.getProvider();
			IRntObject object = null;

			// The engine holds this repository only for the lookups below; the finally block
			// resets it on every exit, including thrown exceptions.
			RntEngine.getRntEngine().setRepository(rep);

			String type = RMWUtil.getObjectType(provider.getFileExtension(file));
			object = rep.FindObject(type, provider.getResourceName(file));
			if (object != null) {
				srcObjectID = object.getObjectID();
				// Database path is workspace path + "/" + workspace name + "/" + the object's
				// "Hypercode" attribute, opened under the entity's name.
				srcDB = HCEngine.HCOpenDatabase( prj.getRMWWorkspacePath()+"/"+prj.getRMWWorkspaceName()+"/"+object.
													getStringAttr("Hypercode") , object.getEntity().getName());
				Map hcFiles = srcDB.getFiles();
				Query q = null;
				try {
					String path  = object.getStringAttr("Source").toLowerCase();
					String ipath = RMWUtil.getRelativePath(prj.getProject(), object.getStringAttr("OriginalSource"));
					// The same hypercode file is stored under two keys, so a lookup by either the
					// Source path or the project-relative path finds it.
					srcUseFiles.put(path.toLowerCase(),  new FileInfo((HCFile)hcFiles.get(path), srcFile));
					srcUseFiles.put(ipath.toLowerCase(),  new FileInfo((HCFile)hcFiles.get(path), srcFile));

					ERDModel erd = rep.getERDModel();
					// Only the R_USE flag mask is needed, so the ERD model is closed right after
					// reading it.
					long ruse = erd.getRelationFlag("R_USE");
					erd.Close();
					
					q = object.PrepareRightRelated();
					while (!q.EOF()) {
						IRntObject res = q.getObject();
					
						ERDRelation rel = q.getRelEnd().getRelation();
						// A relation counts only if its flags share a bit with the R_USE mask;
						// other related objects are skipped.
						if ((rel.getFlags() & ruse) != 0) {
							path = res.getStringAttr("Source");
							String origin = res.getStringAttr("OriginalSource");
							// Objects with an empty Source are skipped; those without
							// OriginalSource get an RMWSystemFile and only the Source key.
							if (!path.equals("")) {
								if(!origin.equals("")){
									ipath = RMWUtil.getRelativePath(prj.getProject(), origin);
									Object useFile = provider.getFile(prj.getProject(), ipath);
									srcUseFiles.put(path.toLowerCase(), new FileInfo((HCFile)hcFiles.get(path.toLowerCase()), useFile));
									srcUseFiles.put(ipath.toLowerCase(),  new FileInfo((HCFile)hcFiles.get(path.toLowerCase()), useFile));
								} else {
									Object useFile = new RMWSystemFile(path,prj);
									srcUseFiles.put(path.toLowerCase(),  new FileInfo((HCFile)hcFiles.get(path.toLowerCase()), useFile));
								}
							}	
						}

						// Each result object is closed and the cursor advanced whether or not it
						// matched, so the loop always ends at EOF.
						res.Close();
						q.MoveNext();
					}
					q.Close();
					q = null;
				} catch (LegacyException ex) {
					// On failure the query is closed and Close releases the database and any
					// hypercode files already gathered before the exception is rethrown.
					if (q != null)
						q.Close();
					Close();
					throw  ex;
				}
			}

		} catch (LegacyException ex) {
			throw ex;
		} finally {
			RntEngine.getRntEngine().resetRepository();
		}	 
	}

	public Object getFile() {
		return srcFile;
	}

	public String getObjectID() {
		return srcObjectID;
	}
	
	public HCDatabase getDB() {
		return srcDB;
	}

	/**
	 * The caller must pass the lowercase key; returns null before a successful init and after
	 * Close.
	 */
	public FileInfo getFileInfo(String filename) {
		if (srcUseFiles != null)
			return (FileInfo)srcUseFiles.get(filename);
		return null;
	}

	/**
	 * Safe to call twice, since the second call finds the database and map already null;
	 * afterwards getFileInfo returns null.
	 */
	public void Close() {
		if (srcDB != null)
			srcDB.Close();
		Object[] objs = srcUseFiles != null ? srcUseFiles.values().toArray() : new Object[0];
		for (int i=0; i<objs.length; i++) 
			if (((HCContext.FileInfo)objs[i]).getHcFile() != null)
				((HCContext.FileInfo)objs[i]).getHcFile().Close();
		
		srcDB = null;
		srcUseFiles = null;
	}
}
