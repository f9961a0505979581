/*
 * Stand-in of the back end's HyperCode writer: VerifyX writes a program's HyperCode database from the
 * plain reading of its source (Cobol), an SQLite file of
 * - Objects and Attrs: the program, its divisions, sections, paragraphs (PAR), statements (PERFORM,
 *   GOTO, the other STMT), data items (DECL), the variables (VAR) and constants (CONST) a statement
 *   names and the USING lists (PORT) of a CALL and of the procedure division, as a tree in the order
 *   of the source, each with its position (offsets of its first and last character, rows, columns);
 * - Links: the relations between them, each both ways under the names of the ends of the model
 *   (Model/HyperCode/COBOL.xml) they start from;
 * - Files (1 the source, then the copybooks it includes) and Settings (ByteSize: sizes are in bits);
 * - the data-flow tables: Constructs (where each data item lies), Relationships (the values MOVE and
 *   the arithmetic statements carry from variables and constants to variables), Dependencies (the
 *   variables of an IF that decide each assignment under it: control+ then, control- else) and
 *   ExternalRelationships (the variables passed through a USING, each under the program that passes
 *   or takes it: Type CALL for a CALL's, USING for the procedure division's).
 */
package com.garvero.stubs.workbench;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HcWriter {

	private static final String[] SCHEMA = {
			"CREATE TABLE Objects(ID INTEGER PRIMARY KEY, Parent INTEGER, Entity TEXT, Caption TEXT, FileId TEXT, FromSel INTEGER, ToSel INTEGER, FromRow INTEGER, ToRow INTEGER, FromCol INTEGER, ToCol INTEGER)",
			"CREATE TABLE Attrs(ID INTEGER, Name TEXT, Value TEXT)",
			"CREATE TABLE Links(Src INTEGER, RelEnd TEXT, Dst INTEGER)",
			"CREATE TABLE Files(FileId TEXT, FileName TEXT)",
			"CREATE TABLE Settings(Name TEXT, Value TEXT)",
			"CREATE TABLE Constructs(ID TEXT, Offset INTEGER, Size INTEGER, Step INTEGER, Cnt INTEGER, Multiple TEXT)",
			"CREATE INDEX ID ON Constructs(ID)",
			"CREATE TABLE Relationships(RelID TEXT, HCID1 TEXT, OriginHCID1 TEXT, Offset1 INTEGER, Size1 INTEGER, Step1 INTEGER, Cnt1 INTEGER, "
					+ "HCID2 TEXT, OriginHCID2 TEXT, Offset2 INTEGER, Size2 INTEGER, Step2 INTEGER, Cnt2 INTEGER, Sync INTEGER)",
			"CREATE TABLE Dependencies(Type TEXT, VarHCID1 TEXT, DeclHCID1 TEXT, Offset1 INTEGER, Size1 INTEGER, Step1 INTEGER, Cnt1 INTEGER, "
					+ "VarHCID2 TEXT, DeclHCID2 TEXT, Offset2 INTEGER, Size2 INTEGER, Step2 INTEGER, Cnt2 INTEGER, Sync INTEGER)",
			"CREATE TABLE ExternalRelationships(Program TEXT, PortHCID TEXT, SeqNo INTEGER, Dir TEXT, Type TEXT, Offset INTEGER, Size INTEGER, Step INTEGER, Cnt INTEGER, VarHCID TEXT, DeclHCID TEXT)" };
	/** The words that go on a statement rather than end it. */
	private static final Set<String> PHRASES = Set.of("UNTIL", "VARYING", "WITH", "TEST", "FOREVER");
	/** The words of VERBS that end a statement but start none. */
	private static final Set<String> ENDS = Set.of("ELSE", "WHEN", "END", "END-IF", "END-EVALUATE", "END-PERFORM", "DECLARATIVES", "PROCEDURE");
	private static final Set<String> CLAUSES = Set.of("PIC", "PICTURE", "REDEFINES", "OCCURS", "VALUE", "USAGE", "FILLER");
	private static final String USAGE = "COMP(UTATIONAL)?(-[1-5])?|BINARY|PACKED-DECIMAL|INDEX|POINTER";

	/** An object of the tree; a data item also has its level and storage (in bytes), a statement its operands. */
	private static final class Obj {
		final int id;
		final Obj parent;
		final String entity;
		String caption;
		final Map<String, Object> attrs = new LinkedHashMap<>();
		Cobol.Tok from, to;
		int level, offset, size, occurs, phase;
		boolean multiple;
		String pic = "", usage = "";
		Obj decl, redefined;
		final List<Obj> items = new ArrayList<>();
		final List<List<Obj>> operands = Arrays.asList(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

		Obj(int id, Obj parent, String entity, String caption) {
			this.id = id;
			this.parent = parent;
			this.entity = entity;
			this.caption = caption;
		}
	}

	private final Cobol cobol;
	private final List<Obj> objects = new ArrayList<>(), records = new ArrayList<>();
	private final Deque<Obj> open = new ArrayDeque<>();
	private final Map<String, Obj> decls = new HashMap<>(), procs = new HashMap<>();
	/** {Obj, end, Obj}; {RelID, from, to}; {Type, condition, to}; {Program, port, SeqNo, variable, Type}. */
	private final List<Object[]> links = new ArrayList<>(), relationships = new ArrayList<>(), dependencies = new ArrayList<>(), external = new ArrayList<>();
	/** The IFs around a statement: {their variables, in the ELSE part}. */
	private final Deque<Object[]> ifs = new ArrayDeque<>();

	HcWriter(Cobol cobol, String fileName) {
		this.cobol = cobol;
		List<Cobol.Tok> toks = cobol.toks;
		Set<Cobol.Ref> targets = Collections.newSetFromMap(new IdentityHashMap<>());
		targets.addAll(cobol.targets);
		String name = cobol.programId == null ? fileName : cobol.programId.name;
		Obj program = add("PROGRAM", null, name, null), division = null, section = null, par = null, item = null, stmt = null, port = null, previous = null;
		program.attrs.put("Name", name);
		String kind = "";
		int seq = 0;
		List<Object[]> calls = new ArrayList<>();
		for (int i = 0; i < toks.size() - 3; i++) {
			Cobol.Tok t = toks.get(i), next = toks.get(i + 1);
			boolean header = t.first && t.areaA && t.word() && !Cobol.VERBS.contains(t.name);
			Obj at;
			if (next.is("DIVISION")) {
				close(stmt);
				stmt = port = par = section = null;
				open.clear();
				kind = t.name.charAt(0) + t.name.substring(1).toLowerCase();
				at = division = add("DIVISION", program, t.name + " DIVISION", t);
				division.attrs.put("Name", t.name);
				division.attrs.put("Kind", kind);
			} else if (header && next.is("SECTION")) {
				close(stmt);
				stmt = port = par = null;
				open.clear();
				at = section = add("SECTION", division != null ? division : program, t.name + " SECTION", t);
				section.attrs.put("Name", t.name);
				section.attrs.put("Kind", kind);
				if (kind.equals("Procedure"))
					procs.putIfAbsent(t.name, section);
			} else if (header && next.is(".") && kind.equals("Procedure")) {
				close(stmt);
				stmt = port = null;
				at = par = add("PAR", section != null ? section : division, t.name, t);
				par.attrs.put("Name", t.name);
				procs.putIfAbsent(t.name, par);
				if (previous != null)
					link(previous, "Next paragraph", par, "Previous paragraph");
				previous = par;
			} else if (kind.equals("Data") && t.first && t.name.matches("\\d\\d?")) {
				at = item = item(i, section != null ? section : division);
			} else if (kind.equals("Procedure") && (t.is(".") || Cobol.VERBS.contains(t.name) && !PHRASES.contains(t.name))) {
				close(stmt);
				stmt = port = null;
				if (t.is("."))
					ifs.clear();
				else if (t.is("ELSE") && !ifs.isEmpty())
					ifs.peek()[1] = true;
				else if (t.is("END-IF"))
					ifs.poll();
				else if (!ENDS.contains(t.name)) {
					stmt = add(t.is("GO") ? "GOTO" : t.is("PERFORM") ? "PERFORM" : "STMT", par != null ? par : section != null ? section : division, t.name, t);
					stmt.attrs.put("Kind", t.name);
				}
				at = stmt != null ? stmt : par != null ? par : section != null ? section : division;
			} else if (kind.equals("Procedure") && t.is("USING") && (stmt == null && par == null && section == null || stmt != null && stmt.attrs.get("Kind").equals("CALL"))) {
				at = port = add("PORT", stmt != null ? stmt : division, "USING", t);
				port.attrs.put("PortType", "USING");
				if (stmt != null)
					stmt.caption += " USING";
				seq = 0;
			} else if (stmt != null || port != null) {
				Obj in = port != null ? port : stmt;
				at = operand(in, t);
				if (stmt != null)
					stmt.caption += " " + t.name;
				if (stmt != null && targets.contains(t))
					calls.add(new Object[] { stmt, t.name });
				if (at != in && port != null && at.decl != null) {
					link(at, "Transfer", port, "Transferred");
					external.add(new Object[] { name, port, ++seq, at, stmt != null ? "CALL" : "USING" });
				}
			} else
				at = item != null ? item : par != null ? par : section != null ? section : division != null ? division : program;
			if (t.is("."))
				item = null;
			extend(at, t);
		}
		for (Object[] c : calls)
			if (procs.containsKey(c[1]))
				link((Obj) c[0], "Declaration", procs.get(c[1]), ((Obj) c[0]).entity.equals("GOTO") ? "Reached by" : "Performed by");
	}

	private Obj add(String entity, Obj parent, String caption, Cobol.Tok at) {
		Obj o = new Obj(objects.size() + 1, parent, entity, caption);
		objects.add(o);
		if (at != null)
			extend(o, at);
		return o;
	}

	private static void extend(Obj o, Cobol.Tok t) {
		for (; o != null; o = o.parent) {
			if (o.from == null)
				o.from = t;
			o.to = t;
		}
	}

	/** Links a to b under a's end, and b to a under b's end. */
	private void link(Obj a, String end, Obj b, String back) {
		links.add(new Object[] { a, end, b });
		links.add(new Object[] { b, back, a });
	}

	/** The data item whose level number is token i: its name and clauses, up to its period. */
	private Obj item(int i, Obj container) {
		List<Cobol.Tok> toks = cobol.toks;
		Cobol.Tok t = toks.get(i), n = toks.get(i + 1);
		int level = Integer.parseInt(t.name);
		String name = n.word() && !CLAUSES.contains(n.name) ? n.name : "FILLER";
		boolean condition = level == 88 || level == 66;
		while (!condition && !open.isEmpty() && (open.peek().level >= level || level == 77))
			open.pop();
		Obj d = add("DECL", open.isEmpty() ? container : open.peek(), t.name + " " + name, t);
		d.level = level;
		(open.isEmpty() ? records : open.peek().items).add(d);
		if (!condition)
			open.push(d);
		if (!name.equals("FILLER"))
			decls.putIfAbsent(name, d);
		for (int k = i + 1; !toks.get(k).is("."); k++) {
			Cobol.Tok c = toks.get(k), a = toks.get(k + 1);
			if (c.is("PIC") || c.is("PICTURE"))
				d.pic = picture(a.is("IS") ? toks.get(k + 2) : a);
			else if (c.is("REDEFINES") && decls.containsKey(a.name)) {
				d.redefined = decls.get(a.name);
				link(d, "Redefines", d.redefined, "Redefined to by");
			} else if (c.is("OCCURS") && a.name.matches("\\d+"))
				d.occurs = Integer.parseInt(a.name);
			else if (c.name.matches(USAGE))
				d.usage = c.name;
		}
		d.attrs.put("Name", name);
		d.attrs.put("Level", level);
		d.attrs.put("Picture", d.pic);
		d.attrs.put("Redefines", d.redefined == null ? "" : d.redefined.attrs.get("Name"));
		d.attrs.put("Occurs", d.occurs);
		return d;
	}

	/** The picture string that starts at the token, as the line has it. */
	private String picture(Cobol.Tok p) {
		String line = cobol.lines.get(p.row - 1);
		String s = line.substring(p.col - 1, Math.min(72, line.length())).trim().split("\\s")[0];
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}

	/** A variable of a data item or a constant in the statement or USING list, else the statement itself. */
	private Obj operand(Obj in, Cobol.Tok t) {
		if (in.entity.equals("STMT")) {
			boolean to = t.is("TO") || t.is("FROM") || t.is("BY") || t.is("INTO") || t.is("=");
			in.phase = t.is("GIVING") ? 2 : in.phase == 0 && to ? 1 : in.phase;
		}
		Obj o;
		if (t.word() && decls.containsKey(t.name)) {
			o = add("VAR", in, t.name, t);
			o.attrs.put("Name", t.name);
			o.decl = decls.get(t.name);
			link(o, "Declaration", o.decl, "Instances");
		} else if (t.name.startsWith("'") || t.name.startsWith("\"") || t.name.chars().allMatch(Character::isDigit)) {
			o = add("CONST", in, t.name, t);
			o.attrs.put("Value", t.name);
		} else
			return in;
		in.operands.get(in.phase).add(o);
		return o;
	}

	/** Ends a statement: what its assignments carry, and the IF it opens. */
	private void close(Obj s) {
		if (s == null)
			return;
		List<Obj> sources = new ArrayList<>(), targets;
		String verb = (String) s.attrs.get("Kind");
		if (verb.equals("MOVE")) {
			sources = s.operands.get(0);
			targets = s.operands.get(1);
		} else if (verb.equals("COMPUTE")) {
			sources = s.operands.get(1);
			targets = s.operands.get(0);
		} else if (verb.matches("ADD|SUBTRACT|MULTIPLY|DIVIDE")) {
			sources.addAll(s.operands.get(0));
			sources.addAll(s.operands.get(1));
			targets = s.operands.get(2).isEmpty() ? s.operands.get(1) : s.operands.get(2);
		} else {
			if (verb.equals("IF")) {
				List<Obj> vars = new ArrayList<>();
				for (List<Obj> ops : s.operands)
					for (Obj o : ops)
						if (o.decl != null)
							vars.add(o);
				ifs.push(new Object[] { vars, false });
			}
			return;
		}
		for (Obj to : targets)
			if (to.decl != null) {
				for (Obj from : sources)
					relationships.add(new Object[] { verb.equals("MOVE") ? "move" : "comp", from, to });
				for (Object[] f : ifs)
					for (Object c : (List<?>) f[0])
						dependencies.add(new Object[] { (Boolean) f[1] ? "control-" : "control+", c, to });
			}
	}

	/** Lays out a data item and its items from the offset (in bytes); answers its size. */
	private int layout(Obj d, int offset, boolean multiple) {
		d.offset = offset;
		d.multiple = multiple || d.occurs > 0;
		int at = offset;
		for (Obj k : d.items)
			if (k.level != 88 && k.level != 66) {
				boolean over = k.redefined != null && k.redefined.parent == d;
				int start = over ? k.redefined.offset : at;
				int size = layout(k, start, d.multiple) * Math.max(1, k.occurs);
				at = over ? at : start + size;
			}
		d.size = at > offset ? at - offset : size(d.pic, d.usage);
		for (Obj k : d.items)
			if (k.level == 88 || k.level == 66) {
				k.offset = d.offset;
				k.size = d.size;
				k.multiple = d.multiple;
			}
		return d.size;
	}

	/** The bytes of an elementary item of that picture and usage. */
	private static int size(String pic, String usage) {
		int chars = 0, digits = 0;
		Matcher m = Pattern.compile("(.)(?:\\((\\d+)\\))?").matcher(pic.toUpperCase());
		while (m.find()) {
			int n = m.group(2) == null ? 1 : Integer.parseInt(m.group(2));
			char c = m.group(1).charAt(0);
			digits += c == '9' || c == 'P' ? n : 0;
			chars += c == 'S' || c == 'V' || c == 'P' ? 0 : n;
		}
		if (usage.matches("COMP(UTATIONAL)?-3|PACKED-DECIMAL"))
			return digits / 2 + 1;
		if (usage.matches("COMP(UTATIONAL)?(-[45])?|BINARY"))
			return digits <= 4 ? 2 : digits <= 9 ? 4 : 8;
		if (usage.matches("COMP(UTATIONAL)?-1|INDEX|POINTER"))
			return 4;
		return usage.matches("COMP(UTATIONAL)?-2") ? 8 : chars;
	}

	/** Where a variable's data item lies, or a constant: HCID of the data item ("0"), the object's, Offset, Size, Step, Cnt (bits). */
	private static Object[] where(Obj o) {
		Obj d = o.decl != null ? o.decl : o.entity.equals("DECL") ? o : null;
		if (d == null)
			return new Object[] { "0", String.valueOf(o.id), 0, 0, 0, 1 };
		return new Object[] { String.valueOf(d.id), String.valueOf(o.id), d.offset * 8, d.size * 8, d.occurs > 0 ? d.size * 8 : 0, Math.max(1, d.occurs) };
	}

	private static Object[] row(Object... parts) {
		List<Object> row = new ArrayList<>();
		for (Object p : parts)
			row.addAll(p instanceof Object[] ? Arrays.asList((Object[]) p) : Collections.singletonList(p));
		return row.toArray();
	}

	/** Writes the database to the file (whole: a reader sees the old one or the new one). */
	void write(File file, String source, List<String> books) throws Exception {
		for (Obj d : records)
			layout(d, 0, false);
		File tmp = new File(file.getPath() + ".tmp");
		tmp.delete();
		try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + tmp, new Properties())) {
			c.setAutoCommit(false);
			try (Statement st = c.createStatement()) {
				for (String sql : SCHEMA)
					st.execute(sql);
			}
			for (Obj o : objects) {
				int len = o.to == null ? 1 : o.to.name.length();
				insert(c, "Objects", o.id, o.parent == null ? null : o.parent.id, o.entity, o.caption, "1", o.from == null ? 0 : o.from.offset,
						o.to == null ? 0 : o.to.offset + len - 1, o.from == null ? 0 : o.from.row, o.to == null ? 0 : o.to.row,
						o.from == null ? 0 : o.from.col, o.to == null ? 0 : o.to.col + len - 1);
				for (Map.Entry<String, Object> a : o.attrs.entrySet())
					insert(c, "Attrs", o.id, a.getKey(), String.valueOf(a.getValue()));
				if (o.entity.equals("DECL")) {
					Object[] w = where(o);
					insert(c, "Constructs", w[0], w[2], w[3], w[4], w[5], o.multiple ? "Y" : "N");
				}
			}
			for (Object[] l : links)
				insert(c, "Links", ((Obj) l[0]).id, l[1], ((Obj) l[2]).id);
			insert(c, "Files", "1", source);
			for (int i = 0; i < books.size(); i++)
				insert(c, "Files", String.valueOf(i + 2), books.get(i));
			insert(c, "Settings", "ByteSize", "8");
			for (Object[] r : relationships)
				insert(c, "Relationships", row(r[0], where((Obj) r[1]), where((Obj) r[2]), 0));
			for (Object[] d : dependencies) {
				Object[] a = where((Obj) d[1]), b = where((Obj) d[2]);
				insert(c, "Dependencies", row(d[0], a[1], a[0], Arrays.copyOfRange(a, 2, 6), b[1], b[0], Arrays.copyOfRange(b, 2, 6), 0));
			}
			for (Object[] e : external) {
				Object[] w = where((Obj) e[3]);
				insert(c, "ExternalRelationships", row(e[0], String.valueOf(((Obj) e[1]).id), e[2], "INOUT", e[4], Arrays.copyOfRange(w, 2, 6), w[1], w[0]));
			}
			c.commit();
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static void insert(Connection c, String table, Object... values) throws Exception {
		try (PreparedStatement st = c.prepareStatement("INSERT INTO " + table + " VALUES (?" + ", ?".repeat(values.length - 1) + ")")) {
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			st.executeUpdate();
		}
	}
}
