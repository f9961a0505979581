/*
 * Stand-in of a DAO database (a HyperCode database's sysDatabase) over an SQLite file:
 * OpenRecordset runs the caller's query, or reads a whole table when given a table's name, and
 * answers a recordset of its rows that moves forward, gives each field's Value by name (any case)
 * and seeks, on the index of the table named by Index, the first row whose columns equal the key.
 */
package com.garvero.stubs.workbench;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jawin.COMException;

public class Dao {

	private final String file;

	Dao(String file) {
		this.file = file;
	}

	private Connection connect() throws SQLException {
		return new org.sqlite.JDBC().connect("jdbc:sqlite:" + file, new Properties());
	}

	public Recordset openRecordset(String source) throws SQLException {
		boolean table = source.trim().matches("\\w+");
		return query(table ? "SELECT * FROM " + source : source, table ? source.trim() : null);
	}

	/** The rows of the query, given its values as parameters; table names the table when it reads one whole. */
	Recordset query(String sql, String table, Object... values) throws SQLException {
		try (Connection c = connect(); PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			ResultSet rs = st.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			Recordset r = new Recordset(table);
			for (int i = 1; i <= meta.getColumnCount(); i++)
				r.columns.add(meta.getColumnLabel(i));
			while (rs.next()) {
				Object[] row = new Object[r.columns.size()];
				for (int i = 0; i < row.length; i++)
					row[i] = rs.getObject(i + 1);
				r.rows.add(row);
			}
			return r;
		}
	}

	public class Recordset {
		private final String table;
		final List<String> columns = new ArrayList<>();
		final List<Object[]> rows = new ArrayList<>();
		private int pos;
		private String index;
		private boolean noMatch;

		Recordset(String table) {
			this.table = table;
		}

		public Boolean eof() {
			return pos >= rows.size();
		}

		public void moveNext() {
			pos++;
		}

		public Field fields(String name) throws COMException {
			for (int i = 0; i < columns.size(); i++)
				if (columns.get(i).equalsIgnoreCase(name)) {
					if (eof())
						throw new COMException("No current record");
					return new Field(rows.get(pos)[i]);
				}
			throw new COMException("Item not found in this collection: " + name);
		}

		public void setIndex(String name) {
			index = name;
		}

		/** Seek("=", key): the key is a value, or an array of one value per column of the index. */
		public void seek(String op, Object key) throws SQLException {
			List<Integer> cols = new ArrayList<>();
			try (Connection c = connect(); Statement st = c.createStatement();
					ResultSet rs = st.executeQuery("PRAGMA index_info(\"" + index + "\")")) {
				while (rs.next())
					for (int i = 0; i < columns.size(); i++)
						if (columns.get(i).equalsIgnoreCase(rs.getString("name")))
							cols.add(i);
			}
			Object[] keys = key instanceof Object[] ? (Object[]) key : new Object[] { key };
			for (int r = 0; r < rows.size(); r++) {
				boolean equal = table != null && !cols.isEmpty();
				for (int i = 0; i < cols.size() && equal; i++)
					equal = String.valueOf(rows.get(r)[cols.get(i)]).equals(String.valueOf(keys[i]));
				if (equal) {
					pos = r;
					noMatch = false;
					return;
				}
			}
			noMatch = true;
		}

		public Boolean noMatch() {
			return noMatch;
		}

		public void close() {
		}
	}

	public static class Field {
		private final Object value;

		Field(Object value) {
			this.value = value;
		}

		public Object value() {
			return value;
		}
	}
}
