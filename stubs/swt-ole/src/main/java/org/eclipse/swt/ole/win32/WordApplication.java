/*
 * Stand-in of the Word.Application OLE server (see OleClientSite), with only the members the Report
 * view calls: Documents.Open reads the HTML page it is given (HtmlRows), and Document.SaveAs writes
 * it as an RTF document, its paragraphs as paragraphs and its table rows as a table, for either
 * format the view asks (wdFormatDocument for .doc, wdFormatRTF for .rtf).
 */
package org.eclipse.swt.ole.win32;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.ole.win32.HtmlRows.Cell;

class WordApplication {

	public Documents getDocuments() {
		return new Documents();
	}

	public void quit(int saveChanges) {
	}

	static class Documents {
		public Document open(String file) throws IOException {
			return new Document(new HtmlRows(file));
		}
	}

	static class Document {
		private final HtmlRows page;

		Document(HtmlRows page) {
			this.page = page;
		}

		/** Nothing edits an open document, so it is always saved. */
		public boolean getSaved() {
			return true;
		}

		public void close() {
		}

		public void saveAs(String file, int format) throws IOException {
			// Each table column is as wide as its longest text, at 120 twips (a 10 point character).
			List<Integer> widths = new ArrayList<>();
			for (List<Cell> row : page.rows)
				for (int c = 0; c < row.size(); c++) {
					if (widths.size() == c)
						widths.add(0);
					if (table(row))
						widths.set(c, Math.max(widths.get(c), (row.get(c).text.length() + 2) * 120));
				}
			StringBuilder rtf = new StringBuilder("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\fs20\r\n");
			for (List<Cell> row : page.rows) {
				if (row.isEmpty())
					continue;
				if (!table(row)) {
					Cell p = row.get(0);
					rtf.append("\\pard").append(align(p)).append(p.tag.matches("h\\d") ? "\\b\\fs28 " : " ").append(escape(p.text))
							.append(p.tag.matches("h\\d") ? "\\b0\\fs20" : "").append("\\par\r\n");
					continue;
				}
				rtf.append("\\trowd\\trgaph60");
				for (int c = 0, x = 0; c < row.size(); c++)
					rtf.append("\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs\\cellx").append(x += widths.get(c));
				rtf.append("\r\n");
				for (Cell cell : row)
					rtf.append("\\pard\\intbl").append(align(cell)).append(cell.tag.equals("th") ? "\\b " : " ").append(escape(cell.text))
							.append(cell.tag.equals("th") ? "\\b0" : "").append("\\cell ");
				rtf.append("\\row\r\n");
			}
			Files.write(Paths.get(file), rtf.append("}\r\n").toString().getBytes(StandardCharsets.US_ASCII));
		}

		private static boolean table(List<Cell> row) {
			return !row.isEmpty() && (row.get(0).tag.equals("td") || row.get(0).tag.equals("th"));
		}

		private static String align(Cell cell) {
			return cell.align.equals("right") ? "\\qr" : cell.align.equals("center") ? "\\qc" : "";
		}

		/** RTF special characters escaped, and characters beyond ASCII as \\uN? (N a signed 16-bit number). */
		private static String escape(String text) {
			StringBuilder b = new StringBuilder();
			for (char ch : text.toCharArray())
				if (ch == '\\' || ch == '{' || ch == '}')
					b.append('\\').append(ch);
				else if (ch > 127)
					b.append("\\u").append((int) (short) ch).append('?');
				else
					b.append(ch);
			return b.toString();
		}
	}
}
