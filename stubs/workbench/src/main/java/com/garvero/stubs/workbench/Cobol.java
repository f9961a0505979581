/*
 * Stand-in of the back end's COBOL reader: a plain reading of a fixed-format source (code in columns
 * 8-72, '*' or '/' in column 7 marks a comment) for the program name, the sections and paragraphs,
 * the PERFORM and GO TO targets, the CALLed programs, the COPY members and the data items, each with
 * its row and column, and for the paragraphs that nothing can reach. Text before any DIVISION header
 * (a copybook) is read both as data and as procedure. The tokens, with their character offsets (a
 * line may keep its '\r'), are kept for the HyperCode writer (HcWriter).
 */
package com.garvero.stubs.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Cobol {

	/** A name and where it stands (1-based row and column). */
	static class Ref {
		final String name;
		final int row, col;

		Ref(String name, int row, int col) {
			this.name = name;
			this.row = row;
			this.col = col;
		}
	}

	private static final Pattern TOKEN = Pattern.compile("'[^']*'?|\"[^\"]*\"?|[A-Za-z0-9][A-Za-z0-9-]*|\\.(?=\\s|$)|=");
	static final Set<String> VERBS = new HashSet<>(Arrays.asList("ACCEPT", "ADD", "ALTER", "CALL", "CANCEL", "CLOSE",
			"COMPUTE", "CONTINUE", "DELETE", "DISPLAY", "DIVIDE", "ELSE", "END-EVALUATE", "END-IF", "END-PERFORM", "EVALUATE",
			"EXEC", "EXIT", "GO", "GOBACK", "IF", "INITIALIZE", "INSPECT", "MERGE", "MOVE", "MULTIPLY", "OPEN", "PERFORM", "READ",
			"RELEASE", "RETURN", "REWRITE", "SEARCH", "SET", "SORT", "START", "STOP", "STRING", "SUBTRACT", "UNSTRING", "WHEN",
			"WRITE", "UNTIL", "VARYING", "WITH", "TEST", "FOREVER", "END", "DECLARATIVES", "PROCEDURE"));

	Ref programId;
	final List<Ref> procedures = new ArrayList<>();
	final List<Ref> targets = new ArrayList<>();
	final List<Ref> calls = new ArrayList<>();
	final List<Ref> copies = new ArrayList<>();
	final List<Ref> badLevels = new ArrayList<>();
	int dataItems;
	/** For each procedure, whether the code before it ends in STOP RUN, GOBACK, EXIT PROGRAM or GO TO. */
	private final List<Boolean> cutOff = new ArrayList<>();
	private final List<String[]> thru = new ArrayList<>();
	final List<String> lines;
	/** The tokens in order, then three '.' after the end. */
	final List<Tok> toks = new ArrayList<>();

	static final class Tok extends Ref {
		final boolean first, areaA;
		final int offset;

		Tok(String name, int row, int col, boolean first, int offset) {
			super(name, row, col);
			this.first = first;
			this.offset = offset;
			areaA = col <= 11;
		}

		boolean is(String s) {
			return name.equals(s);
		}

		boolean word() {
			return Character.isLetterOrDigit(name.charAt(0)) && !name.chars().allMatch(Character::isDigit);
		}

		String unquoted() {
			return name.replaceAll("^['\"]|['\"]$", "");
		}
	}

	Cobol(List<String> lines) {
		this.lines = lines;
		int start = 0;
		for (int row = 1; row <= lines.size(); start += lines.get(row - 1).length() + 1, row++) {
			String line = lines.get(row - 1);
			if (line.length() <= 7 || line.charAt(6) == '*' || line.charAt(6) == '/')
				continue;
			Matcher m = TOKEN.matcher(line.substring(7, Math.min(72, line.length())));
			for (boolean first = true; m.find(); first = false) {
				String t = m.group();
				toks.add(new Tok(t.startsWith("'") || t.startsWith("\"") ? t : t.toUpperCase(), row, m.start() + 8, first, start + m.start() + 7));
			}
		}
		for (int i = 0; i < 3; i++)
			toks.add(new Tok(".", lines.size() + 1, 1, true, start));
		String division = "";
		boolean cut = false;
		for (int i = 0; i < toks.size() - 3; i++) {
			Tok t = toks.get(i), next = toks.get(i + 1);
			if (next.is("DIVISION"))
				division = t.name;
			if (t.is("PROGRAM-ID") && programId == null) {
				Tok name = next.is(".") ? toks.get(i + 2) : next;
				programId = new Ref(name.unquoted().toUpperCase(), name.row, name.col);
			} else if (t.is("COPY"))
				copies.add(new Ref(next.unquoted().toUpperCase(), next.row, next.col));
			else if ((division.equals("DATA") || division.isEmpty()) && t.first && t.name.matches("\\d\\d?")) {
				dataItems++;
				int level = Integer.parseInt(t.name);
				if (level == 0 || level > 49 && level != 66 && level != 77 && level != 88)
					badLevels.add(t);
			} else if (!division.equals("PROCEDURE") && !division.isEmpty())
				continue;
			else if (t.first && t.areaA && t.word() && !VERBS.contains(t.name) && (next.is(".") || next.is("SECTION"))) {
				procedures.add(t);
				cutOff.add(cut);
				cut = false;
			} else if (t.is("PERFORM")) {
				Tok after = toks.get(i + 2);
				if (next.word() && !VERBS.contains(next.name) && !after.is("TIMES")) {
					targets.add(next);
					if (after.is("THRU") || after.is("THROUGH")) {
						targets.add(toks.get(i + 3));
						thru.add(new String[] { next.name, toks.get(i + 3).name });
					}
				}
				cut = false;
			} else if (t.is("GO")) {
				int j = next.is("TO") ? i + 2 : i + 1;
				for (; toks.get(j).word() && !toks.get(j).is("DEPENDING") && !VERBS.contains(toks.get(j).name); j++)
					targets.add(toks.get(j));
				cut = !toks.get(j).is("DEPENDING");
			} else if (t.is("CALL") && !next.word())
				calls.add(new Ref(next.unquoted().toUpperCase(), next.row, next.col));
			else if (t.is("STOP") && next.is("RUN") || t.is("GOBACK") || t.is("EXIT") && next.is("PROGRAM"))
				cut = true;
			else if (VERBS.contains(t.name))
				cut = false;
		}
	}

	/** The procedures that no PERFORM or GO TO names and that the code before them cannot fall into. */
	List<Ref> unreached() {
		Set<String> named = new HashSet<>();
		for (Ref r : targets)
			named.add(r.name);
		for (String[] range : thru) {
			boolean inside = false;
			for (Ref p : procedures) {
				inside |= p.name.equals(range[0]);
				if (inside)
					named.add(p.name);
				inside &= !p.name.equals(range[1]);
			}
		}
		List<Ref> unreached = new ArrayList<>();
		for (int i = 0; i < procedures.size(); i++)
			if (cutOff.get(i) && !named.contains(procedures.get(i).name))
				unreached.add(procedures.get(i));
		return unreached;
	}

	Set<String> procedureNames() {
		Set<String> names = new HashSet<>();
		for (Ref p : procedures)
			names.add(p.name);
		return names;
	}
}
