/*
 * Stand-in of what the workbench's back end does to a workspace, for Brave's scripts and for the
 * registration and verification classes: it creates the workspace, registers sources (each copied to
 * the catalog folder as its Source), drops and invalidates them, and verifies them into the objects,
 * relations, statistics, problems (<Source>.errors) and ParseStatus of the repository, and a COBOL
 * program into its HyperCode database (<Source>.hc, named by its Hypercode attribute and by its
 * program's BREInfo, which the data-flow library stand-in, JawinHelper, reads).
 */
package com.garvero.stubs.workbench;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;

import com.garvero.stubs.workbench.Store.Row;

final class Backend implements AutoCloseable {

	final File catalog;
	final Store store;
	final Erd erd;
	private final File log;
	private final Document global;

	Backend(File catalog, File log) throws Exception {
		this.catalog = catalog;
		this.log = log;
		store = Store.open(new File(catalog, "Rescue.mdb").getPath());
		store.db.setAutoCommit(false);
		erd = Erd.installed();
		global = Options.load(new File(Registry.rescueDir(), "Data" + File.separator + "Options.Global.xml"));
	}

	public void close() throws Exception {
		store.db.commit();
		store.close();
	}

	/** Makes the workspace: X.rwp beside its catalog X holding the repository and the project X. */
	static void create(File catalog, File log) throws Exception {
		File rwp = new File(catalog.getPath() + ".rwp");
		if (rwp.exists())
			throw new IOException("The workspace " + rwp + " exists already");
		catalog.mkdirs();
		Files.write(rwp.toPath(), ("Catalog=" + catalog.getName() + "\n").getBytes());
		Store.create(new File(catalog, "Rescue.mdb").getPath()).close();
		Files.copy(Options.template("Options.WorkSpace.xml").toPath(), new File(catalog, "Options.WorkSpace.xml").toPath());
		try (Backend b = new Backend(catalog, log)) {
			b.folder(catalog.getName());
		}
	}

	void log(String message) {
		log(log, message);
	}

	static void log(File log, String message) {
		log.getAbsoluteFile().getParentFile().mkdirs();
		try (PrintWriter w = new PrintWriter(new FileWriter(log, true))) {
			w.println(message);
		} catch (IOException e) {
			System.err.println(message);
		}
	}

	/** The project (FOLDER) of that name, made with its options when it is new. */
	Row folder(String name) throws Exception {
		Row f = store.find("FOLDER", name);
		if (f == null) {
			f = store.add("FOLDER", name);
			File options = projectOptions(f);
			options.getParentFile().mkdirs();
			Files.copy(Options.template("Options.Project.xml").toPath(), options.toPath());
		}
		return f;
	}

	private File projectOptions(Row folder) {
		return new File(catalog, "Projects" + File.separator + folder.name + File.separator + "Options.Project.xml");
	}

	/** The project the object belongs to. */
	Row folderOf(Row r) throws Exception {
		String rel = erd.end(r.entity, "BelongsTo").relation.name;
		for (Object[] l : store.links(r.id, true))
			if (l[0].equals(rel))
				return store.get(((Number) l[1]).longValue());
		return null;
	}

	/** The entity whose extensions (the Registration case of the global options) the file name has, or null. */
	String entityOf(String fileName) throws Exception {
		if (fileName.indexOf('.') < 0)
			return null;
		String ext = fileName.substring(fileName.lastIndexOf('.')).toLowerCase();
		String entity = Options.value(global, "//CASE[@ID='Registration']/STRING[contains(concat(' ', @VALUE, ' '), ' " + ext + " ')]/@NAME");
		return entity.isEmpty() ? null : entity;
	}

	/** Registers the file as the object name of the entity: new objects join the folder; a changed copy waits for verification. */
	Row register(File file, String entity, String name, Row folder) throws Exception {
		Row r = store.find(entity, name);
		if (r == null) {
			r = store.add(entity, name);
			store.set(r, "Source", name);
			store.link(erd.end(entity, "BelongsTo").relation.name, r.id, folder.id);
		}
		store.set(r, "OriginalSource", file.getAbsolutePath());
		File copy = new File(catalog, r.attr("Source"));
		if (copy.isFile() && Arrays.equals(Files.readAllBytes(copy.toPath()), Files.readAllBytes(file.toPath())))
			copy.setLastModified(file.lastModified());
		else {
			Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
			store.set(r, "ParseStatus", 0);
		}
		return r;
	}

	void unregister(Row r) throws Exception {
		invalidate(r);
		new File(catalog, r.attr("Source")).delete();
		store.delete(r.id);
	}

	void invalidate(Row r) throws Exception {
		clear(r);
		store.set(r, "ParseStatus", 0);
		errors(r).delete();
	}

	private File errors(Row r) {
		return new File(catalog, r.attr("Source") + ".errors");
	}

	private File hyperCode(Row r) {
		return new File(catalog, r.attr("Source") + ".hc");
	}

	/** Drops what verifying the source found: its links (but its project's), the program it defined and its HyperCode. */
	private void clear(Row r) throws Exception {
		hyperCode(r).delete();
		store.set(r, "Hypercode", null);
		for (Object[] l : store.links(r.id, true)) {
			long other = ((Number) l[1]).longValue();
			if (l[0].equals("Defines")) {
				Row program = store.get(other);
				for (Object[] call : store.links(other, true))
					if (call[0].equals("Calls"))
						store.unlink("Calls", other, ((Number) call[1]).longValue());
				store.set(program, "Sid", null);
			}
			if (!erd.relations.item(l[0]).ends[0].name.equals("BelongsTo"))
				store.unlink((String) l[0], r.id, other);
		}
		for (Row program : store.all("PROGRAM", 0, null))
			if (program.attr("Sid").isEmpty() && store.links(program.id, false).isEmpty())
				store.delete(program.id);
	}

	/** The program of that name, made in the folder when it is new. */
	private Row program(String name, Row folder) throws Exception {
		Row p = store.find("PROGRAM", name);
		if (p == null) {
			p = store.add("PROGRAM", name);
			store.link(erd.end("PROGRAM", "BelongsTo").relation.name, p.id, folder.id);
		}
		return p;
	}

	/** The source's lines, each without its '\n' (but with a '\r' before it). */
	private List<String> text(Row r) throws IOException {
		return Arrays.asList(new String(Files.readAllBytes(new File(catalog, r.attr("Source")).toPath()), StandardCharsets.ISO_8859_1).split("\n"));
	}

	/** Verifies the source's copy in the catalog; problems go to its .errors file, as "[Entity] [Name] Row Col Severity Id-message". */
	void verify(Row r) throws Exception {
		clear(r);
		List<String> text = text(r);
		List<String> problems = new ArrayList<>();
		Cobol cobol = new Cobol(r.entity.equals("COBOL") || r.entity.equals("COPYBOOK") ? text : new ArrayList<>());
		Row folder = folderOf(r);
		Document options = Options.load(projectOptions(folder));
		if (r.entity.equals("COBOL")) {
			Set<String> procedures = cobol.procedureNames();
			List<String> books = new ArrayList<>();
			for (Cobol.Ref copy : cobol.copies) {
				Row book = store.findMember("COPYBOOK", copy.name);
				if (book == null)
					problems.add(problem(r, copy, "Warning", "W001-Copybook " + copy.name + " is not registered"));
				else {
					store.link("Includes", r.id, book.id);
					books.add(book.attr("Source"));
					procedures.addAll(new Cobol(text(book)).procedureNames());
				}
			}
			for (Cobol.Ref target : cobol.targets)
				if (!procedures.contains(target.name))
					problems.add(problem(r, target, "Error", "E001-Paragraph " + target.name + " is not defined"));
			if (cobol.programId == null)
				problems.add(problem(r, new Cobol.Ref("", 1, 1), "Error", "E002-The program has no PROGRAM-ID"));
			else {
				Row program = program(cobol.programId.name, folder);
				store.set(program, "Sid", r.objectId());
				store.link("Defines", r.id, program.id);
				for (Cobol.Ref call : cobol.calls)
					store.link("Calls", program.id, program(call.name, folder).id);
			}
			if (!"false".equals(Options.value(options, "//CASE[@ID='COBOL']//BOOL[@NAME='DeadCodeAnalysis']/@VALUE")))
				for (Cobol.Ref dead : cobol.unreached())
					problems.add(problem(r, dead, "Warning", "W002-Paragraph " + dead.name + " is never executed"));
			if (!"false".equals(Options.value(options, "//CASE[@ID='COBOL']//BOOL[@NAME='EnableHyperCode']/@VALUE"))) {
				new HcWriter(cobol, r.attr("Source")).write(hyperCode(r), r.attr("Source"), books);
				store.set(r, "Hypercode", r.attr("Source") + ".hc");
				if (cobol.programId != null)
					store.set(store.find("PROGRAM", cobol.programId.name), "BREInfo", r.attr("Source") + ".hc");
			}
		} else if (r.entity.equals("COPYBOOK") && "false".equals(Options.value(options, "//CASE[@ID='COPYBOOK']//BOOL[@NAME='RelaxedParsing']/@VALUE")))
			for (Cobol.Ref level : cobol.badLevels)
				problems.add(problem(r, level, "Error", "E003-Level number " + level.name + " is not valid"));
		store.set(r, "Lines", text.size());
		store.set(r, "Paragraphs", cobol.procedures.size());
		store.set(r, "DataItems", cobol.dataItems);
		boolean error = problems.stream().anyMatch(p -> p.split(" ")[4].equals("Error"));
		store.set(r, "ParseStatus", error ? 2 : problems.isEmpty() ? 1 : 3);
		if (problems.isEmpty())
			errors(r).delete();
		else
			Files.write(errors(r).toPath(), problems);
	}

	private static String problem(Row r, Cobol.Ref at, String severity, String message) {
		return "[" + r.entity + "] [" + r.name + "] " + at.row + " " + at.col + " " + severity + " " + message;
	}
}
