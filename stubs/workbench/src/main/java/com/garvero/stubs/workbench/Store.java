/*
 * Stand-in of a workbench repository database (a workspace's Rescue.mdb): an SQLite file of objects
 * (entity, name), their attributes and the links between them, shared by the repository objects in
 * Eclipse and by the back end Brave, each of which opens it for the work at hand.
 */
package com.garvero.stubs.workbench;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class Store implements AutoCloseable {

	private static final String[] SCHEMA = {
			"CREATE TABLE objects(id INTEGER PRIMARY KEY, entity TEXT NOT NULL, name TEXT NOT NULL COLLATE NOCASE)",
			"CREATE TABLE attrs(id INTEGER NOT NULL, name TEXT NOT NULL COLLATE NOCASE, value, PRIMARY KEY(id, name))",
			"CREATE TABLE links(rel TEXT NOT NULL, src INTEGER NOT NULL, dst INTEGER NOT NULL, PRIMARY KEY(rel, src, dst))" };

	final Connection db;

	private Store(String file) throws SQLException {
		Properties p = new Properties();
		p.setProperty("busy_timeout", "20000");
		db = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file, p);
	}

	static Store open(String file) throws SQLException {
		if (!new File(file).isFile())
			throw new SQLException("No repository " + file);
		return new Store(file);
	}

	static Store create(String file) throws SQLException {
		Store s = new Store(file);
		for (String sql : SCHEMA)
			s.update(sql);
		return s;
	}

	public void close() throws SQLException {
		db.close();
	}

	/** One object: its id, entity and name, and its other attributes by name (any case). */
	static final class Row {
		final long id;
		final String entity;
		String name;
		final Map<String, Object> attrs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		Row(long id, String entity, String name) {
			this.id = id;
			this.entity = entity;
			this.name = name;
		}

		String objectId() {
			return entity + "#" + id;
		}

		String attr(String name) {
			Object v = attrs.get(name);
			return v == null ? "" : v.toString();
		}
	}

	/** The number after the '#' of an object id such as COBOL#12. */
	static long id(String objectId) {
		return Long.parseLong(objectId.substring(objectId.indexOf('#') + 1));
	}

	private List<Object[]> query(String sql, Object... args) throws SQLException {
		try (PreparedStatement st = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			try (ResultSet rs = st.executeQuery()) {
				List<Object[]> rows = new ArrayList<>();
				int n = rs.getMetaData().getColumnCount();
				while (rs.next()) {
					Object[] row = new Object[n];
					for (int i = 0; i < n; i++)
						row[i] = rs.getObject(i + 1);
					rows.add(row);
				}
				return rows;
			}
		}
	}

	private void update(String sql, Object... args) throws SQLException {
		try (PreparedStatement st = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				st.setObject(i + 1, args[i]);
			st.executeUpdate();
		}
	}

	private List<Row> rows(String sql, Object... args) throws SQLException {
		List<Row> rows = new ArrayList<>();
		for (Object[] r : query("SELECT id, entity, name FROM objects WHERE " + sql + " ORDER BY name", args)) {
			Row row = new Row(((Number) r[0]).longValue(), (String) r[1], (String) r[2]);
			for (Object[] a : query("SELECT name, value FROM attrs WHERE id = ?", row.id))
				row.attrs.put((String) a[0], a[1] instanceof Number ? (Object) ((Number) a[1]).intValue() : a[1]);
			rows.add(row);
		}
		return rows;
	}

	private static Row first(List<Row> rows) {
		return rows.isEmpty() ? null : rows.get(0);
	}

	Row get(long id) throws SQLException {
		return first(rows("id = ?", id));
	}

	Row find(String entity, String name) throws SQLException {
		return first(rows("entity = ? AND name = ?", entity, name));
	}

	/** The object of the entity named name or name plus an extension (a member name: DATEREC for DATEREC.cpy). */
	Row findMember(String entity, String name) throws SQLException {
		return first(rows("entity = ? AND (name = ? OR name LIKE ?)", entity, name, name + ".%"));
	}

	/** The objects of the entity, all of them or those linked by rel to the folder (0 = all). */
	List<Row> all(String entity, long folder, String rel) throws SQLException {
		if (folder == 0)
			return rows("entity = ?", entity);
		return rows("entity = ? AND EXISTS (SELECT 1 FROM links WHERE rel = ? AND src = objects.id AND dst = ?)", entity, rel, folder);
	}

	Row add(String entity, String name) throws SQLException {
		update("INSERT INTO objects(entity, name) VALUES (?, ?)", entity, name);
		return get(((Number) query("SELECT last_insert_rowid()").get(0)[0]).longValue());
	}

	/** Sets an attribute (Name is the object's name); a null value drops it. */
	void set(Row row, String attr, Object value) throws SQLException {
		if (attr.equalsIgnoreCase("Name")) {
			update("UPDATE objects SET name = ? WHERE id = ?", value, row.id);
			row.name = String.valueOf(value);
		} else if (value == null) {
			update("DELETE FROM attrs WHERE id = ? AND name = ?", row.id, attr);
			row.attrs.remove(attr);
		} else {
			update("INSERT OR REPLACE INTO attrs(id, name, value) VALUES (?, ?, ?)", row.id, attr, value);
			row.attrs.put(attr, value);
		}
	}

	void delete(long id) throws SQLException {
		update("DELETE FROM objects WHERE id = ?", id);
		update("DELETE FROM attrs WHERE id = ?", id);
		update("DELETE FROM links WHERE src = ? OR dst = ?", id, id);
	}

	void link(String rel, long src, long dst) throws SQLException {
		update("INSERT OR IGNORE INTO links(rel, src, dst) VALUES (?, ?, ?)", rel, src, dst);
	}

	void unlink(String rel, long src, long dst) throws SQLException {
		update("DELETE FROM links WHERE rel = ? AND src = ? AND dst = ?", rel, src, dst);
	}

	/** The links that start (or end) at the object: {rel, other object's id}. */
	List<Object[]> links(long id, boolean fromIt) throws SQLException {
		return query(fromIt ? "SELECT rel, dst FROM links WHERE src = ?" : "SELECT rel, src FROM links WHERE dst = ?", id);
	}
}
