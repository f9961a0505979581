/*
 * Stand-in of the Excel.Application OLE server (see OleClientSite), with only the members the Report
 * view calls. Workbooks.Open reads the HTML page it is given (HtmlRows) into a workbook of one sheet,
 * a row per paragraph or table row; its ranges fit, give and take column widths, alignments and
 * values; SaveAs writes SpreadsheetML 2003 XML (format 43, xlExcel9795; Excel opens it as a workbook)
 * or formatted text (format 36, xlTextPrinter: each column padded to its ColumnWidth, a space apart).
 */
package org.eclipse.swt.ole.win32;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.swt.ole.win32.HtmlRows.Cell;

class ExcelApplication {

	static final int xlGeneral = 1, xlLeft = -4131, xlCenter = -4108, xlRight = -4152, xlTextPrinter = 36;

	/** Width is given in points, this many to a character of column width. */
	static final int POINTS = 6;

	static final Pattern NUMBER = Pattern.compile("[-+]?\\d+(\\.\\d+)?");

	public Workbooks getWorkbooks() {
		return new Workbooks();
	}

	public void quit() {
	}

	static class Workbooks {
		public Workbook open(String file, int updateLinks, boolean readOnly) throws IOException {
			return new Workbook(new Sheet(new HtmlRows(file)));
		}
	}

	static class Workbook {
		private final Sheet sheet;

		Workbook(Sheet sheet) {
			this.sheet = sheet;
		}

		public void setKeepChangeHistory(boolean keep) {
		}

		public Worksheets getWorksheets() {
			return new Worksheets(sheet);
		}

		public void saveAs(String file, int format) throws IOException {
			if (format == xlTextPrinter)
				Files.write(Paths.get(file), sheet.text().getBytes());
			else
				Files.write(Paths.get(file), sheet.xml().getBytes(StandardCharsets.UTF_8));
		}

		public void close() {
		}

		public void close(boolean saveChanges) {
		}
	}

	static class Worksheets {
		private final Sheet sheet;

		Worksheets(Sheet sheet) {
			this.sheet = sheet;
		}

		/** The workbook's only sheet. */
		public Sheet getItem(int index) {
			return sheet;
		}
	}

	static class Sheet {
		final List<List<Cell>> rows;
		/** Column widths in characters, Excel's standard 8 until fitted. */
		final int[] widths;

		Sheet(HtmlRows page) {
			rows = page.rows;
			widths = new int[rows.stream().mapToInt(List::size).max().orElse(0)];
			Arrays.fill(widths, 8);
		}

		public Range getUsedRange() {
			return new Range(this, 0, 0, rows.size(), widths.length, Range.CELLS);
		}

		Cell cell(int r, int c) {
			List<Cell> row = rows.get(r);
			while (row.size() <= c)
				row.add(new Cell("td", "", ""));
			return row.get(c);
		}

		boolean blank(int r) {
			return rows.get(r).stream().allMatch(cell -> cell.text.isEmpty());
		}

		/**
		 * Each cell padded within its column by its alignment (General: numbers right, text left), the
		 * columns a space apart; a longer text runs on.
		 */
		String text() {
			StringBuilder out = new StringBuilder();
			for (int r = 0; r < rows.size(); r++) {
				StringBuilder line = new StringBuilder();
				for (int c = 0, start = 0; c < widths.length; start += widths[c++] + 1) {
					Cell cell = cell(r, c);
					if (cell.text.isEmpty())
						continue;
					int room = Math.max(widths[c] - cell.text.length(), 0);
					int a = new Range(this, r, c, r + 1, c + 1, Range.CELLS).getHorizontalAlignment();
					int lead = a == xlRight || a == xlGeneral && NUMBER.matcher(cell.text).matches() ? room : a == xlCenter ? room / 2 : 0;
					if (line.length() > start)
						line.append(' ');
					while (line.length() < start + lead)
						line.append(' ');
					line.append(cell.text);
				}
				out.append(line.toString().stripTrailing()).append("\r\n");
			}
			return out.toString();
		}

		String xml() {
			StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<?mso-application progid=\"Excel.Sheet\"?>\r\n"
					+ "<Workbook xmlns=\"urn:schemas-microsoft-com:office:spreadsheet\" xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\r\n"
					+ "<Worksheet ss:Name=\"Sheet1\"><Table>\r\n");
			for (int w : widths)
				x.append("<Column ss:Width=\"").append(w * POINTS).append("\"/>\r\n");
			for (int r = 0; r < rows.size(); r++) {
				x.append("<Row>");
				for (int c = 0; c < widths.length; c++) {
					String text = cell(r, c).text;
					x.append("<Cell><Data ss:Type=\"").append(NUMBER.matcher(text).matches() ? "Number" : "String").append("\">")
							.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</Data></Cell>");
				}
				x.append("</Row>\r\n");
			}
			return x.append("</Table></Worksheet></Workbook>\r\n").toString();
		}
	}

	/** The cells of rows top..bottom-1 and columns left..right-1, seen as cells, as columns or as rows. */
	static class Range {
		static final int CELLS = 0, COLUMNS = 1, ROWS = 2;
		private final Sheet sheet;
		private final int top, left, bottom, right, kind;

		Range(Sheet sheet, int top, int left, int bottom, int right, int kind) {
			this.sheet = sheet;
			this.top = top;
			this.left = left;
			this.bottom = bottom;
			this.right = right;
			this.kind = kind;
		}

		/** Each column as wide as its longest text. */
		public void autoFit() {
			for (int c = left; c < right; c++) {
				int w = 0;
				for (int r = top; r < bottom; r++)
					w = Math.max(w, sheet.cell(r, c).text.length());
				if (w > 0)
					sheet.widths[c] = w;
			}
		}

		public Range getColumns() {
			return new Range(sheet, top, left, bottom, right, COLUMNS);
		}

		public Range getRows() {
			return new Range(sheet, top, left, bottom, right, ROWS);
		}

		public Range getCells() {
			return new Range(sheet, top, left, bottom, right, CELLS);
		}

		public int getCount() {
			return kind == COLUMNS ? right - left : kind == ROWS ? bottom - top : (right - left) * (bottom - top);
		}

		/** Item i, from 1: a column, a row, or a cell counted along the rows. */
		public Range getItem(int i) {
			i--;
			if (kind == COLUMNS)
				return new Range(sheet, top, left + i, bottom, left + i + 1, CELLS);
			if (kind == ROWS)
				return new Range(sheet, top + i, left, top + i + 1, right, CELLS);
			int r = top + i / (right - left), c = left + i % (right - left);
			return new Range(sheet, r, c, r + 1, c + 1, CELLS);
		}

		public int getColumnWidth() {
			return sheet.widths[left];
		}

		public void setColumnWidth(int width) {
			for (int c = left; c < right; c++)
				sheet.widths[c] = width;
		}

		/** From the cell's HTML alignment; General when it has none. */
		public int getHorizontalAlignment() {
			String align = sheet.cell(top, left).align;
			return align.equals("right") ? xlRight : align.equals("center") ? xlCenter : align.equals("left") ? xlLeft : xlGeneral;
		}

		public String getValue() {
			return sheet.cell(top, left).text;
		}

		public void setValue(String value) {
			sheet.cell(top, left).text = value;
		}

		/** The rows around this range up to a blank row or the sheet's edge, across the used columns. */
		public Range getCurrentRegion() {
			int t = top, b = bottom;
			while (t > 0 && !sheet.blank(t - 1))
				t--;
			while (b < sheet.rows.size() && !sheet.blank(b))
				b++;
			return new Range(sheet, t, 0, b, sheet.widths.length, CELLS);
		}

		/** In points. */
		public int getWidth() {
			int w = 0;
			for (int c = left; c < right; c++)
				w += sheet.widths[c];
			return w * POINTS;
		}
	}
}
