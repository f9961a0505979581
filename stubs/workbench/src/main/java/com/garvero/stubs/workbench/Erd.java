/*
 * Stand-in of the workbench's repository model (ProgID RntApi.TTERDModel, also a repository's ERD):
 * the entities, relations and flags of the install folder's Model/Repository/Repstry.xml.
 */
package com.garvero.stubs.workbench;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jawin.COMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a repository model XML into entity, relation and flag collections, and caches each parsed
 * file by its canonical path, so every Erd built from one file shares the same lists. installed()
 * and loadXMLFile both go through of(), and loadXMLFile copies the cached collections into this
 * instance. read() parses the flag sets first, then the entities, then the relations. Each
 * entity's or relation's flag names are OR-ed into one value, and each relation end looks up its
 * entity by name, so an unknown name throws COMException. Items finds an item by 1-based Integer
 * position or by its name in any case.
 */
public class Erd {

	private static final Map<String, Erd> loaded = new HashMap<>();

	Items<Entity> entities = new Items<>();
	Items<Relation> relations = new Items<>();
	Items<Flag> entityFlags = new Items<>();
	Items<Flag> relFlags = new Items<>();

	/** The model of the install folder, read once. */
	static Erd installed() throws Exception {
		return of(Registry.rescueDir() + File.separator + "Model" + File.separator + "Repository" + File.separator + "Repstry.xml");
	}

	static synchronized Erd of(String file) throws Exception {
		String key = new File(file).getCanonicalPath();
		Erd erd = loaded.get(key);
		if (erd == null) {
			erd = new Erd();
			erd.read(key);
			loaded.put(key, erd);
		}
		return erd;
	}

	private void read(String file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getDocumentElement();
		flags(root, "entityflags", entityFlags);
		flags(root, "relflags", relFlags);
		for (Element e : elements(root, "entity")) {
			Entity entity = new Entity(e.getAttribute("name"), e.getAttribute("description"), flagValue(entityFlags, e.getAttribute("flags")));
			for (Element a : elements(e, "entityattr"))
				entity.attrTypes.put(a.getAttribute("name"), a.getAttribute("type"));
			entities.list.add(entity);
		}
		for (Element r : elements(root, "relation")) {
			Relation relation = new Relation(r.getAttribute("name"), flagValue(relFlags, r.getAttribute("flags")));
			List<Element> ends = elements(r, "relend");
			for (int side = 0; side < 2; side++) {
				Element end = ends.get(side);
				relation.ends[side] = new RelEnd(end.getAttribute("name"), end.getAttribute("description"),
						entity(end.getAttribute("entity")), "true".equals(end.getAttribute("onetosome")), relation);
			}
			relations.list.add(relation);
		}
	}

	private static List<Element> elements(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		List<Element> list = new ArrayList<>();
		for (int i = 0; i < nodes.getLength(); i++)
			list.add((Element) nodes.item(i));
		return list;
	}

	private static void flags(Element root, String tag, Items<Flag> into) {
		for (Element set : elements(root, tag))
			for (Element f : elements(set, "flag"))
				into.list.add(new Flag(f.getAttribute("name"), Integer.parseInt(f.getAttribute("value"))));
	}

	private static int flagValue(Items<Flag> flags, String names) throws COMException {
		int value = 0;
		for (String name : names.trim().split("\\s+"))
			if (!name.isEmpty())
				value |= flags.item(name).value;
		return value;
	}

	public void loadXMLFile(String file) throws Exception {
		Erd erd = of(file);
		entities = erd.entities;
		relations = erd.relations;
		entityFlags = erd.entityFlags;
		relFlags = erd.relFlags;
	}

	public Items<Entity> entities() {
		return entities;
	}

	public Items<Relation> relations() {
		return relations;
	}

	public Items<Flag> entityFlags() {
		return entityFlags;
	}

	public Items<Flag> relFlags() {
		return relFlags;
	}

	Entity entity(String name) throws COMException {
		return entities.item(name);
	}

	/** The end named endName on the side of the entity (a relation to FOLDER for BelongsTo). */
	RelEnd end(String entity, String endName) throws COMException {
		for (Relation r : relations.list)
			for (RelEnd end : r.ends)
				if (end.name.equalsIgnoreCase(endName) && end.entity.name.equalsIgnoreCase(entity))
					return end;
		throw new COMException("No relation end " + endName + " of " + entity);
	}

	public interface Named {
		String name();
	}

	/** A collection of the model: Count, and Item by 1-based position or by name (any case). */
	public static class Items<T extends Named> {
		final List<T> list = new ArrayList<>();

		public Integer count() {
			return list.size();
		}

		public T item(Object key) throws COMException {
			if (key instanceof Integer && (Integer) key >= 1 && (Integer) key <= list.size())
				return list.get((Integer) key - 1);
			for (T t : list)
				if (t.name().equalsIgnoreCase(String.valueOf(key)))
					return t;
			throw new COMException("Item not found: " + key);
		}
	}

	public static class Flag implements Named {
		final String name;
		final int value;

		Flag(String name, int value) {
			this.name = name;
			this.value = value;
		}

		public String name() {
			return name;
		}

		public Integer value() {
			return value;
		}
	}

	public static class Entity implements Named {
		final String name, description;
		final int flags;
		final Map<String, String> attrTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

		Entity(String name, String description, int flags) {
			this.name = name;
			this.description = description;
			this.flags = flags;
		}

		public String name() {
			return name;
		}

		public String description() {
			return description;
		}

		public Integer flags() {
			return flags;
		}
	}

	public static class Relation implements Named {
		final String name;
		final int flags;
		final RelEnd[] ends = new RelEnd[2];

		Relation(String name, int flags) {
			this.name = name;
			this.flags = flags;
		}

		public String name() {
			return name;
		}

		public Integer flags() {
			return flags;
		}

		public RelEnd relEnd(Integer side) {
			return ends[side];
		}
	}

	public static class RelEnd implements Named {
		final String name, description;
		final Entity entity;
		final boolean oneToSome;
		final Relation relation;

		RelEnd(String name, String description, Entity entity, boolean oneToSome, Relation relation) {
			this.name = name;
			this.description = description;
			this.entity = entity;
			this.oneToSome = oneToSome;
			this.relation = relation;
		}

		public String name() {
			return name;
		}

		public String description() {
			return description;
		}

		public Entity entity() {
			return entity;
		}

		public Relation relation() {
			return relation;
		}

		public Boolean isOneToSome() {
			return oneToSome;
		}
	}
}
