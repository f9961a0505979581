/*
 * Stand-in of a workbench repository (RntApi.RntEngine's RntRep, a workspace's Repository): the
 * objects of its Store found by id, by entity and name, by project (a FOLDER they belong to) and by
 * their links, as objects whose attributes are read, edited and posted back.
 */
package com.garvero.stubs.workbench;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jawin.COMException;

import com.garvero.stubs.workbench.Store.Row;

public class Repository {

	final String mdb;
	final Erd erd;

	Repository(String mdb) throws Exception {
		if (!new File(mdb).isFile())
			throw new COMException("Cannot open the repository " + mdb);
		this.mdb = mdb;
		erd = Erd.installed();
	}

	Store store() throws SQLException {
		return Store.open(mdb);
	}

	private String entityName(Object entity) throws COMException {
		return entity instanceof Erd.Entity ? ((Erd.Entity) entity).name : erd.entity((String) entity).name;
	}

	/** The folder id of a project id such as FOLDER#1, 0 for none. */
	private static long folder(String projectId) {
		return projectId == null || projectId.isEmpty() ? 0 : Store.id(projectId);
	}

	/** The objects of the entity, in the project when one is given. */
	List<Row> all(Store s, String entity, String projectId) throws Exception {
		long f = folder(projectId);
		return s.all(entity, f, f == 0 ? null : erd.end(entity, "BelongsTo").relation.name);
	}

	private boolean in(Store s, Row r, long folder) throws Exception {
		if (folder == 0)
			return true;
		for (Object[] l : s.links(r.id, true))
			if (((Number) l[1]).longValue() == folder && erd.relations.item(l[0]).ends[0].name.equalsIgnoreCase("BelongsTo"))
				return true;
		return false;
	}

	private RntObject wrap(Row r) {
		return r == null ? null : new RntObject(this, r);
	}

	public String dbName() {
		return mdb;
	}

	public Erd erd() {
		return erd;
	}

	/** Each call opens and closes the database itself, so there is nothing left to close. */
	public void closeRepository() {
	}

	public RntObject object(String objectId) throws Exception {
		try (Store s = store()) {
			return wrap(s.get(Store.id(objectId)));
		}
	}

	public RntObject findObject(Object entity, String key, String projectId) throws Exception {
		try (Store s = store()) {
			Row r = s.find(entityName(entity), key);
			return r != null && in(s, r, folder(projectId)) ? wrap(r) : null;
		}
	}

	public Integer objectsCount(Object entity, String projectId) throws Exception {
		try (Store s = store()) {
			return all(s, entityName(entity), projectId).size();
		}
	}

	public Query prepareCollection(Object entity, String projectId, String sortField) throws Exception {
		Query q = new Query();
		try (Store s = store()) {
			for (Row r : all(s, entityName(entity), projectId))
				q.add(wrap(r), null);
		}
		return q;
	}

	public Rxp createRXPRecorset() {
		return new Rxp(this);
	}

	/** One repository object; attribute changes are kept from Edit until Post writes them. */
	public static class RntObject {
		final Repository rep;
		final Row row;
		private final Map<String, Object> edits = new LinkedHashMap<>();

		RntObject(Repository rep, Row row) {
			this.rep = rep;
			this.row = row;
		}

		public String objectId() {
			return row.objectId();
		}

		public String label() {
			return row.name;
		}

		public Erd.Entity entity() throws COMException {
			return rep.erd.entity(row.entity);
		}

		/** An attribute of the entity: a string, or an Integer for the Integer ones ("" and 0 when unset). */
		public Object attrs(String name) throws COMException {
			if (name.equalsIgnoreCase("Name"))
				return row.name;
			String type = entity().attrTypes.get(name);
			if (type == null)
				throw new COMException("No attribute " + name + " of " + row.entity);
			Object v = row.attrs.get(name);
			if (type.equals("Integer"))
				return v == null ? 0 : Integer.valueOf(v.toString());
			return v == null ? "" : v.toString();
		}

		public void setAttrs(String name, Object value) {
			edits.put(name, value);
		}

		public void edit() {
			edits.clear();
		}

		public void post() throws Exception {
			try (Store s = rep.store()) {
				for (Map.Entry<String, Object> e : edits.entrySet())
					s.set(row, e.getKey(), e.getValue());
			}
			edits.clear();
		}

		/** The objects this one links to, each with this object's end (the left one). */
		public Query prepareRightRelated() throws Exception {
			Query q = new Query();
			try (Store s = rep.store()) {
				for (Object[] l : s.links(row.id, true))
					q.add(rep.wrap(s.get(((Number) l[1]).longValue())), rep.erd.relations.item(l[0]).ends[0]);
			}
			return q;
		}

		/** The objects linked to this one where this object's end is named relEnd (in the project, if given). */
		public Query prepareRelated(String relEnd, String projectId) throws Exception {
			Query q = new Query();
			try (Store s = rep.store()) {
				for (int side = 0; side < 2; side++)
					for (Object[] l : s.links(row.id, side == 0)) {
						Erd.RelEnd end = rep.erd.relations.item(l[0]).ends[side];
						Row other = s.get(((Number) l[1]).longValue());
						if (end.name.equalsIgnoreCase(relEnd) && rep.in(s, other, folder(projectId)))
							q.add(rep.wrap(other), end);
					}
			}
			return q;
		}
	}

	/** The rows of a collection or of related objects: an object and a relation end each. */
	public static class Query {
		private final List<RntObject> objects = new ArrayList<>();
		private final List<Erd.RelEnd> ends = new ArrayList<>();
		private int pos;

		void add(RntObject o, Erd.RelEnd end) {
			objects.add(o);
			ends.add(end);
		}

		public Integer count() {
			return objects.size();
		}

		public Boolean eof() {
			return pos >= objects.size();
		}

		public void moveNext() {
			pos++;
		}

		public RntObject object() {
			return eof() ? null : objects.get(pos);
		}

		public Erd.RelEnd relEnd() {
			return eof() ? null : ends.get(pos);
		}
	}
}
