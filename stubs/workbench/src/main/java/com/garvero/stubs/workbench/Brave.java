/*
 * Stand-in of the workbench's back end Brave.exe (install/Bin/Brave.exe runs it):
 * Brave <script> <log> Name=value... runs the script on the workspace whose catalog folder is
 * Workspace= and writes what goes wrong to the log. Create.bj makes the workspace; RIO.bj registers
 * (Update <path>; new sources join the first project) and drops (Delete <name>) the sources of its
 * Listfile; Add.bj registers the files of Dir into Project; Invalidate.bj and Unregister.bj take an
 * ObjList of "<ENTITY> <name>" lines; RefreshEclipse.bj points the objects at their files under Dir;
 * VerifyX.bj verifies the sources (Status=* all, ! those not verified since they changed) and
 * lists them in its Journal.
 */
package com.garvero.stubs.workbench;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.garvero.stubs.workbench.Store.Row;

public class Brave {

	public static void main(String[] args) {
		Map<String, String> params = new HashMap<>();
		for (int i = 2; i < args.length; i++)
			params.put(args[i].substring(0, args[i].indexOf('=')).toLowerCase(), args[i].substring(args[i].indexOf('=') + 1));
		File catalog = new File(params.getOrDefault("workspace", ""));
		File log = new File(args[1]);
		try {
			if (args[0].equalsIgnoreCase("Create.bj"))
				Backend.create(catalog, log);
			else
				try (Backend b = new Backend(catalog, log)) {
					run(b, args[0], params);
				}
		} catch (Exception e) {
			Backend.log(log, args[0] + ": " + e);
			System.exit(1);
		}
	}

	private static void run(Backend b, String script, Map<String, String> params) throws Exception {
		String entity = params.getOrDefault("entity", "*");
		switch (script.toLowerCase()) {
		case "rio.bj":
			for (String line : Files.readAllLines(new File(params.get("listfile")).toPath())) {
				String arg = line.substring(line.indexOf(' ') + 1);
				if (line.startsWith("Update ")) {
					File file = new File(arg);
					String type = b.entityOf(file.getName());
					if (!file.isFile())
						b.log("RIO: no file " + file);
					else if (type != null)
						b.register(file, type, file.getName(), b.store.all("FOLDER", 0, null).get(0));
				} else if (line.startsWith("Delete "))
					for (Row r : sources(b, "*"))
						if (r.name.equalsIgnoreCase(arg))
							b.unregister(r);
			}
			break;
		case "add.bj":
			for (File file : new File(params.get("dir")).listFiles()) {
				String type = b.entityOf(file.getName());
				if (file.isFile() && type != null && (entity.equals("*") || entity.equalsIgnoreCase(type)))
					b.register(file, type, file.getName(), b.folder(params.get("project")));
			}
			break;
		case "invalidate.bj":
		case "unregister.bj":
			for (String line : Files.readAllLines(new File(params.get("objlist")).toPath())) {
				String[] object = line.split(" ", 2);
				Row r = object.length < 2 || !entity.equals("*") && !entity.equalsIgnoreCase(object[0]) ? null : b.store.find(object[0], object[1]);
				if (r != null && script.equalsIgnoreCase("Unregister.bj"))
					b.unregister(r);
				else if (r != null)
					b.invalidate(r);
			}
			break;
		case "refresheclipse.bj":
			for (Row r : sources(b, entity)) {
				File file = find(new File(params.get("dir")), r.name);
				if (file != null)
					b.store.set(r, "OriginalSource", file.getAbsolutePath());
			}
			break;
		case "verifyx.bj":
			StringBuilder journal = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Journal>\n");
			for (Row r : sources(b, entity))
				if ("*".equals(params.get("status")) || r.attr("ParseStatus").equals("0")) {
					b.verify(r);
					journal.append("  <Object name=\"").append(r.name.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;"))
							.append("\" entity=\"").append(r.entity).append("\"/>\n");
				}
			Files.write(new File(params.get("journal")).toPath(), journal.append("</Journal>\n").toString().getBytes("UTF-8"));
			break;
		default:
			throw new IllegalArgumentException("No script " + script);
		}
	}

	/** The registered sources: the objects of the entity, or of every LEGACY entity for "*". */
	private static List<Row> sources(Backend b, String entity) throws Exception {
		List<Row> rows = new ArrayList<>();
		int legacy = b.erd.entityFlags.item("LEGACY").value;
		for (Erd.Entity e : b.erd.entities.list)
			if (entity.equals("*") ? (e.flags & legacy) != 0 : e.name.equalsIgnoreCase(entity))
				rows.addAll(b.store.all(e.name, 0, null));
		return rows;
	}

	private static File find(File dir, String name) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File found = files[i].isDirectory() ? find(files[i], name) : files[i].getName().equalsIgnoreCase(name) ? files[i] : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
