/*
 * Part of the Word and Excel stand-ins (WordApplication, ExcelApplication): reads an HTML page, as
 * the Report view writes it, into rows of cells the way those programs lay a page out: a heading or
 * paragraph outside a table is a row of one cell, a table row is a row of its cells. The head, styles
 * and scripts are skipped.
 */
package org.eclipse.swt.ole.win32;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class HtmlRows {

	/** One cell: the element it comes from (td, th, p, h3...), its alignment (left, right, center or ""), its text. */
	static final class Cell {
		final String tag, align;
		String text;

		Cell(String tag, String align, String text) {
			this.tag = tag;
			this.align = align;
			this.text = text;
		}
	}

	private static final Pattern TOKEN = Pattern.compile("<!--.*?-->|<![^>]*>|<(/?)(\\w+)([^>]*)>|([^<]+)", Pattern.DOTALL);
	private static final Pattern ALIGN = Pattern.compile("(?i)(?:align\\s*=\\s*[\"']?|text-align\\s*:\\s*)(left|right|center)");
	private static final Pattern ENTITY = Pattern.compile("&(?:#(\\d+)|#[xX](\\p{XDigit}+)|(\\w+));");
	private static final Map<String, String> ENTITIES = Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0");
	private static final Set<String> BLOCKS = Set.of("body", "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "br", "hr", "li", "table");

	final List<List<Cell>> rows = new ArrayList<>();

	/** Reads the file in the platform's charset, as the view writes it. */
	HtmlRows(String file) throws IOException {
		String html = new String(Files.readAllBytes(Paths.get(file)));
		StringBuilder text = new StringBuilder();
		List<Cell> row = null;
		String block = "p", align = "";
		boolean skip = false;
		int tables = 0;
		Matcher m = TOKEN.matcher(html);
		while (m.find()) {
			if (m.group(4) != null) {
				if (!skip)
					text.append(decode(m.group(4)));
				continue;
			}
			if (m.group(2) == null)
				continue;
			String tag = m.group(2).toLowerCase();
			boolean end = !m.group(1).isEmpty();
			if (tag.equals("head") || tag.equals("style") || tag.equals("script")) {
				skip = !end;
			} else if (tag.equals("tr") && !end) {
				rows.add(row = new ArrayList<>());
			} else if (tag.equals("td") || tag.equals("th")) {
				if (end)
					row.add(new Cell(block, align, clean(text)));
				block = tag;
				align = align(m.group(3));
				text.setLength(0);
			} else if (BLOCKS.contains(tag)) {
				if (tables == 0) {
					flush(text, block, align);
					block = end ? "p" : tag;
					align = end ? "" : align(m.group(3));
				} else if (tag.equals("br")) {
					text.append(' ');
				}
				if (tag.equals("table")) {
					tables += end ? -1 : 1;
					text.setLength(0);
					block = "p";
					align = "";
				}
			}
		}
		flush(text, block, align);
	}

	private void flush(StringBuilder text, String block, String align) {
		String s = clean(text);
		if (!s.isEmpty())
			rows.add(new ArrayList<>(List.of(new Cell(block, align, s))));
		text.setLength(0);
	}

	private static String clean(StringBuilder text) {
		return text.toString().replaceAll("\\s+", " ").trim();
	}

	private static String align(String attributes) {
		Matcher m = ALIGN.matcher(attributes);
		return m.find() ? m.group(1).toLowerCase() : "";
	}

	private static String decode(String s) {
		Matcher m = ENTITY.matcher(s);
		StringBuilder b = new StringBuilder();
		while (m.find()) {
			String c = m.group(3) != null ? ENTITIES.getOrDefault(m.group(3), m.group())
					: new String(Character.toChars(m.group(1) != null ? Integer.parseInt(m.group(1)) : Integer.parseInt(m.group(2), 16)));
			m.appendReplacement(b, Matcher.quoteReplacement(c));
		}
		m.appendTail(b);
		return b.toString();
	}
}
