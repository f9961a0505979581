/*
 * Stand-in of what the JawinHelper native library computes for com.garvero.eclipse.JniWrappers: the
 * library of the same name (stubs/jawinhelper) hands each call to the object that DataFlow keeps in
 * the system property "JawinHelper", this one. LoadProgram reads a program's data flow from its
 * HyperCode database (its BREInfo, in the workspace folder): the values a MOVE or an arithmetic
 * statement carries from one operand to another (Relationships: "used"), the IF variables that decide
 * an assignment (Dependencies: "control+", "control-"), and what an assigned data item carries on to
 * the statements that read storage it overlaps ("used"); an item of a USING (ExternalRelationships)
 * is read and assigned there. ExpandNode answers the operands one step forward (F) or backward (B)
 * of an operand, by one relation, as "HCID,DeclHCID|Offset:Size:Step:Cnt|context" records joined by
 * ';' (a constant's DeclHCID is 0); an operand's context (UpdateContext) is the procedure that holds
 * it.
 */
package com.garvero.stubs.workbench;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class JawinHelper {

	private String loaded = "";
	private HyperCode.Database db;
	/** Where each operand lies: {DeclHCID, Offset, Size, Step, Cnt}. */
	private final Map<String, String[]> at = new HashMap<>();
	/** {from operand, to operand, relation}. */
	private final List<String[]> flows = new ArrayList<>();
	private String result = "";

	public int LoadProgram(String sid, String breFile, String workspacePath, String modelName) {
		File file = new File(workspacePath, breFile);
		if (breFile.isEmpty() || !file.isFile())
			return 0;
		if (loaded.equals(file.getPath() + file.lastModified()))
			return 1;
		try {
			db = new HyperCode.Database(file.getPath(), HcModel.open(modelName));
			at.clear();
			flows.clear();
			Set<String> reads = new LinkedHashSet<>(), writes = new LinkedHashSet<>();
			try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file, new Properties()); Statement st = c.createStatement()) {
				try (ResultSet rs = st.executeQuery("SELECT * FROM Relationships")) {
					while (rs.next()) {
						String from = operand(rs, "OriginHCID1", "HCID1", 1), to = operand(rs, "OriginHCID2", "HCID2", 2);
						flows.add(new String[] { from, to, "used" });
						if (!at.get(from)[0].equals("0"))
							reads.add(from);
						writes.add(to);
					}
				}
				try (ResultSet rs = st.executeQuery("SELECT * FROM Dependencies")) {
					while (rs.next()) {
						String from = operand(rs, "VarHCID1", "DeclHCID1", 1);
						flows.add(new String[] { from, operand(rs, "VarHCID2", "DeclHCID2", 2), rs.getString("Type") });
						reads.add(from);
					}
				}
				try (ResultSet rs = st.executeQuery("SELECT * FROM ExternalRelationships")) {
					while (rs.next()) {
						String port = rs.getString("VarHCID");
						at.put(port, new String[] { rs.getString("DeclHCID"), rs.getString("Offset"), rs.getString("Size"), rs.getString("Step"), rs.getString("Cnt") });
						reads.add(port);
						writes.add(port);
					}
				}
			}
			for (String w : writes)
				for (String r : reads)
					if (db.object(w).parent != db.object(r).parent && overlap(at.get(w), at.get(r)))
						flows.add(new String[] { w, r, "used" });
			loaded = file.getPath() + file.lastModified();
			return 1;
		} catch (Exception e) {
			loaded = "";
			return 0;
		}
	}

	private String operand(ResultSet rs, String id, String decl, int side) throws Exception {
		at.put(rs.getString(id), new String[] { rs.getString(decl), rs.getString("Offset" + side), rs.getString("Size" + side),
				rs.getString("Step" + side), rs.getString("Cnt" + side) });
		return rs.getString(id);
	}

	/** Whether two data items share storage: the same record, and bits in common. */
	private boolean overlap(String[] a, String[] b) throws Exception {
		if (a[0].equals("0") || b[0].equals("0") || record(a[0]) != record(b[0]))
			return false;
		long start1 = Long.parseLong(a[1]), end1 = start1 + Long.parseLong(a[2]) + Long.parseLong(a[3]) * (Long.parseLong(a[4]) - 1);
		long start2 = Long.parseLong(b[1]), end2 = start2 + Long.parseLong(b[2]) + Long.parseLong(b[3]) * (Long.parseLong(b[4]) - 1);
		return start1 < end2 && start2 < end1;
	}

	private HyperCode.Obj record(String decl) throws Exception {
		HyperCode.Obj o = db.object(decl);
		while (o.parent != null && o.parent.entity.equals("DECL"))
			o = o.parent;
		return o;
	}

	/** The procedure (paragraph or section) that holds the operand, 0 for none. */
	private String context(String id) throws Exception {
		HyperCode.Obj o = db.object(id);
		while (o != null && !o.entity.equals("PAR") && !o.entity.equals("SECTION"))
			o = o.parent;
		return o == null ? "0" : o.id();
	}

	/** "HCID|context": the operand's context. */
	public int UpdateContext(String node) {
		try {
			result = context(node.split("\\|")[0]);
		} catch (Exception e) {
			result = "";
		}
		return result.length();
	}

	public int GetUpdateContextResult(StringBuffer buffer) {
		buffer.setLength(0);
		buffer.append(result);
		return result.isEmpty() ? 0 : 1;
	}

	/** "HCID|Offset:Size:Step:Cnt[|context]", "F" or "B", a relation: the operands one step away. */
	public int ExpandNode(String node, String direction, String relation) {
		String id = node.split("\\|")[0];
		boolean forward = direction.equals("F");
		Set<String> found = new LinkedHashSet<>();
		try {
			for (String[] f : flows)
				if (f[2].equals(relation) && f[forward ? 0 : 1].equals(id)) {
					String other = f[forward ? 1 : 0];
					String[] a = at.get(other);
					found.add(other + "," + a[0] + "|" + a[1] + ":" + a[2] + ":" + a[3] + ":" + a[4] + "|" + context(other));
				}
		} catch (Exception e) {
			found.clear();
		}
		result = String.join(";", found);
		return result.length();
	}

	public int GetExpandNodeResult(StringBuffer buffer) {
		return GetUpdateContextResult(buffer);
	}
}
