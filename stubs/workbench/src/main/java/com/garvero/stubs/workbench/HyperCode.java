/*
 * Stand-in of the workbench's HyperCode engine (ProgID HCApi.HCEngine): HCOpenModel serves the models
 * of the install folder (HcModel); HCOpenDatabase opens a program's HyperCode database, the SQLite
 * file the back end wrote (HcWriter), read whole as it opens: its tree of objects (Roots, Object by
 * id, Children, Parent, SubTree, the objects of some entities, the objects around an offset of a
 * file), each with its entity, caption, position, attributes and related objects; its Files; its
 * settings; and its sysDatabase, the same file as a DAO-style database (Dao) for the callers' SQL.
 */
package com.garvero.stubs.workbench;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.jawin.COMException;

public class HyperCode {

	public Database hcOpenDatabase(String path, String model) throws Exception {
		return new Database(path, HcModel.open(model));
	}

	public HcModel hcOpenModel(String name) throws Exception {
		return HcModel.open(name);
	}

	public static class Database {
		private final String path;
		private final HcModel model;
		private final Map<Integer, Obj> objects = new LinkedHashMap<>();
		private final Map<String, String> files = new LinkedHashMap<>(), settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		Database(String path, HcModel model) throws Exception {
			if (!new File(path).isFile())
				throw new COMException("No HyperCode database " + path);
			this.path = path;
			this.model = model;
			try (Connection c = new org.sqlite.JDBC().connect("jdbc:sqlite:" + path, new Properties()); Statement st = c.createStatement()) {
				try (ResultSet rs = st.executeQuery("SELECT * FROM Objects ORDER BY ID")) {
					while (rs.next()) {
						Obj o = new Obj(this, rs.getInt("ID"), objects.get(rs.getInt("Parent")), rs.getString("Entity"), rs.getString("Caption"), rs.getString("FileId"));
						for (String p : Obj.POSITIONS)
							o.at.put(p, rs.getInt(p));
						objects.put(o.id, o);
						if (o.parent != null)
							o.parent.children.add(o);
					}
				}
				try (ResultSet rs = st.executeQuery("SELECT * FROM Attrs")) {
					while (rs.next())
						objects.get(rs.getInt("ID")).attrs.put(rs.getString("Name"), rs.getString("Value"));
				}
				try (ResultSet rs = st.executeQuery("SELECT * FROM Links")) {
					while (rs.next())
						objects.get(rs.getInt("Src")).links.add(new Object[] { rs.getString("RelEnd"), objects.get(rs.getInt("Dst")) });
				}
				try (ResultSet rs = st.executeQuery("SELECT * FROM Files")) {
					while (rs.next())
						files.put(rs.getString("FileId"), rs.getString("FileName"));
				}
				try (ResultSet rs = st.executeQuery("SELECT * FROM Settings")) {
					while (rs.next())
						settings.put(rs.getString("Name"), rs.getString("Value"));
				}
			}
		}

		private Query select(Predicate<Obj> which) {
			Query q = new Query();
			for (Obj o : objects.values())
				if (which.test(o))
					q.list.add(o);
			return q;
		}

		public HcModel model() {
			return model;
		}

		public Obj object(String id) throws COMException {
			Obj o = objects.get(Integer.valueOf(id));
			if (o == null)
				throw new COMException("No HyperCode object " + id);
			return o;
		}

		/** The objects of those entities ("A|B"), in the order of the source. */
		public Query fileEntities(String field, String entities) {
			List<String> names = Arrays.asList(entities.toUpperCase().split("\\|"));
			return select(o -> names.contains(o.entity.toUpperCase()));
		}

		public Query roots() {
			return select(o -> o.parent == null);
		}

		public FileList files() {
			FileList list = new FileList();
			for (Map.Entry<String, String> f : files.entrySet())
				list.files.add(new HcFile(f.getKey(), f.getValue()));
			return list;
		}

		public Dao sysDatabase() {
			return new Dao(path);
		}

		/** Nothing stays open: the file was read as it opened. */
		public void free() {
		}

		/** The objects of the file whose text holds the offset, outermost first. */
		public Query ambientObjects(String fileId, Integer offset) {
			return select(o -> o.fileId.equals(fileId) && o.at.get("FromSel") <= offset && offset <= o.at.get("ToSel"));
		}

		public String getSetting(String name, String defaultValue) {
			return settings.getOrDefault(name, defaultValue);
		}
	}

	public static class Obj {
		static final String[] POSITIONS = { "FromSel", "ToSel", "FromRow", "ToRow", "FromCol", "ToCol" };
		private final Database db;
		final int id;
		final Obj parent;
		final String entity, caption, fileId;
		final Map<String, Integer> at = new HashMap<>();
		final Map<String, String> attrs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		final List<Obj> children = new ArrayList<>();
		/** {end, object}. */
		final List<Object[]> links = new ArrayList<>();

		Obj(Database db, int id, Obj parent, String entity, String caption, String fileId) {
			this.db = db;
			this.id = id;
			this.parent = parent;
			this.entity = entity;
			this.caption = caption;
			this.fileId = fileId;
		}

		public String attr(String name) {
			return attrs.getOrDefault(name, "");
		}

		public String filename() {
			return db.files.get(fileId);
		}

		public String id() {
			return String.valueOf(id);
		}

		public String caption() {
			return caption;
		}

		public HcModel.Entity entity() throws COMException {
			return db.model.entities(entity);
		}

		public Query children() {
			Query q = new Query();
			q.list.addAll(children);
			return q;
		}

		public Obj parent() {
			return parent;
		}

		public Integer fromSel() {
			return at.get("FromSel");
		}

		public Integer toSel() {
			return at.get("ToSel");
		}

		public Integer fromRow() {
			return at.get("FromRow");
		}

		public Integer toRow() {
			return at.get("ToRow");
		}

		public Integer fromCol() {
			return at.get("FromCol");
		}

		public Integer toCol() {
			return at.get("ToCol");
		}

		/** The objects at the other end of this object's links of that end. */
		public Query related(String end) {
			Query q = new Query();
			for (Object[] l : links)
				if (((String) l[0]).equalsIgnoreCase(end))
					q.list.add((Obj) l[1]);
			return q;
		}

		/** Its descendants of those entities ("A|B"), in the order of the source. */
		public Query subTree(String entities) {
			List<String> names = Arrays.asList(entities.toUpperCase().split("\\|"));
			return db.select(o -> names.contains(o.entity.toUpperCase()) && o != this && o.within(this));
		}

		private boolean within(Obj ancestor) {
			Obj o = this;
			while (o != null && o != ancestor)
				o = o.parent;
			return o != null;
		}

		/** The ends of its entity that it has links of. */
		public HcModel.Items<HcModel.RelEnd> relEnds() throws COMException {
			HcModel.Items<HcModel.RelEnd> ends = entity().relEnds();
			ends.list.removeIf(e -> related(e.name).list.isEmpty());
			return ends;
		}
	}

	/** The objects a query found, and the current one (none past the end). */
	public static class Query {
		final List<Obj> list = new ArrayList<>();
		private int pos;

		public Obj object() {
			return eof() ? null : list.get(pos);
		}

		public Boolean eof() {
			return pos >= list.size();
		}

		public void moveNext() {
			pos++;
		}

		public void moveFirst() {
			pos = 0;
		}
	}

	public static class FileList {
		final List<HcFile> files = new ArrayList<>();

		public Integer count() {
			return files.size();
		}

		public HcFile item(Integer index) {
			return files.get(index - 1);
		}
	}

	public static class HcFile {
		private final String fileId, fileName;

		HcFile(String fileId, String fileName) {
			this.fileId = fileId;
			this.fileName = fileName;
		}

		public String fileId() {
			return fileId;
		}

		public String fileName() {
			return fileName;
		}
	}
}
