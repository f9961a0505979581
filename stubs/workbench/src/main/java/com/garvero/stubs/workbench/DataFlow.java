/*
 * Stand-in of the workbench's data-flow operations (ProgID DataFlowOperations.DataFlowWS): creating
 * it puts the data-flow library's Java side (JawinHelper) where the native library finds it, the
 * system property "JawinHelper". The stand-in keeps no project database (a program's data flow is
 * read from its HyperCode database), so opening it and the project id change nothing; the work
 * folder (the catalog) holds the repository, where a program's BREInfo names its HyperCode database.
 * GetPortCaptionPrefix names a relation as it is seen forward (1) or backward (0);
 * GetVarExternalRels answers the USING rows (ExternalRelationships) of a variable; FindPairedPort
 * pairs each CALL's USING item with the called program's PROCEDURE DIVISION USING item of the same
 * place (SeqNo), as "caller\rfromVarHCID\rfromDeclHCID\rOffset\rSize\rStep\rCnt\rcallee\rType\r
 * toVarHCID\rtoDeclHCID\rsync\rOffset\rSize\rStep\rCnt" strings.
 */
package com.garvero.stubs.workbench;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataFlow {

	private static final Map<String, String[]> CAPTIONS = Map.of("used", new String[] { "assigned", "used" },
			"used@", new String[] { "computed", "used in computing" }, "control+", new String[] { "condition (true)", "controls (true)" },
			"control-", new String[] { "condition (false)", "controls (false)" }, "const.init", new String[] { "initialized by", "initializes" });

	private String workDir = "";

	public DataFlow() {
		System.getProperties().put("JawinHelper", new JawinHelper());
	}

	public void openProjectDatabase(String path) {
	}

	public void setProjectID(String id) {
	}

	public void setWorkDir(String dir) {
		workDir = dir;
	}

	public String getPortCaptionPrefix(String relation, Integer direction) {
		String[] caption = CAPTIONS.get(relation);
		return caption == null ? relation.toLowerCase() : caption[direction == 0 ? 0 : 1];
	}

	public Dao.Recordset getVarExternalRels(String hcid, Dao db) throws Exception {
		return db.query("SELECT * FROM ExternalRelationships WHERE VarHCID = ?", null, hcid);
	}

	public Strings findPairedPort(Dao.Recordset ports, Integer direction, Boolean showCommonArea) throws Exception {
		Strings paired = new Strings();
		for (; !ports.eof(); ports.moveNext()) {
			if (!"CALL".equals(value(ports, "Type")))
				continue;
			String caller = value(ports, "Program");
			Dao.Recordset call = database(caller).query("SELECT Caption FROM Objects WHERE ID = (SELECT Parent FROM Objects WHERE ID = ?)", null,
					value(ports, "PortHCID"));
			String callee = call.eof() ? "" : value(call, "Caption").split(" ")[1].replaceAll("^['\"]|['\"]$", "");
			Dao db = database(callee);
			if (db == null)
				continue;
			Dao.Recordset to = db.query("SELECT * FROM ExternalRelationships WHERE Program = ? AND Type = 'USING' AND SeqNo = ?", null, callee,
					ports.fields("SeqNo").value());
			for (; !to.eof(); to.moveNext())
				paired.list.add(String.join("\r", caller, value(ports, "VarHCID"), value(ports, "DeclHCID"), value(ports, "Offset"), value(ports, "Size"),
						value(ports, "Step"), value(ports, "Cnt"), callee, value(ports, "Type"), value(to, "VarHCID"), value(to, "DeclHCID"), "0",
						value(to, "Offset"), value(to, "Size"), value(to, "Step"), value(to, "Cnt")));
		}
		return paired;
	}

	private static String value(Dao.Recordset rs, String field) throws Exception {
		return String.valueOf(rs.fields(field).value());
	}

	/** The HyperCode database of the program of that name (its BREInfo in the repository), null for none. */
	private Dao database(String program) throws Exception {
		try (Store store = Store.open(new File(workDir, "Rescue.mdb").getPath())) {
			Store.Row row = store.find("PROGRAM", program);
			File file = new File(workDir, row == null ? "" : row.attr("BREInfo"));
			return file.isFile() ? new Dao(file.getPath()) : null;
		}
	}

	/** A collection of strings, 1 the first. */
	public static class Strings {
		final List<String> list = new ArrayList<>();

		public Integer count() {
			return list.size();
		}

		public String item(Integer index) {
			return list.get(index - 1);
		}
	}
}
