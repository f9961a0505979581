/*
 * Stand-in of a workbench HyperCode model (what HCApi's HCOpenModel and a database's Model answer):
 * the install folder's Model/HyperCode/<name>.xml, read once: its entities (ENTITY: ID, Description,
 * Icon, Inherits, ATTR Name and Type) and its relationships, each of two ends (RELEND: Name,
 * Entity, Description, OneToSome; the first is side 0). An entity also has the attributes and
 * relation ends of the entity it inherits; the inheritance is a pair of ends too, side 0 at the heir.
 * Items of a collection are found by name or by number from 1; a missing one is an error, as in COM.
 */
package com.garvero.stubs.workbench;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jawin.COMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses a model XML from the install folder's Model/HyperCode folder, cached under the
 * upper-cased name, so each file is read once whatever the case of the name. A first pass builds
 * the entities and keeps each attribute's type, the first one seen for a name in any case. A
 * second pass links each Inherits only after all entities exist. The relationship ends are paired
 * last. attrs() and relEnds() build a new collection on each call by walking up the parent chain,
 * own items first. Items.items takes an Integer from 1 or a name in any case, and throws
 * COMException when nothing matches.
 */
public class HcModel {

	private static final Map<String, HcModel> loaded = new HashMap<>();

	private final String name;
	private final Items<Entity> entities = new Items<>(e -> e.name);
	private final Map<String, String> attrTypes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	static synchronized HcModel open(String name) throws Exception {
		HcModel model = loaded.get(name.toUpperCase());
		if (model == null) {
			File file = new File(Registry.rescueDir(), "Model" + File.separator + "HyperCode" + File.separator + name + ".xml");
			if (!file.isFile())
				throw new COMException("No HyperCode model " + name);
			loaded.put(name.toUpperCase(), model = new HcModel(file));
		}
		return model;
	}

	private HcModel(File file) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		name = root.getAttribute("Name");
		NodeList list = root.getElementsByTagName("ENTITY");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			Entity entity = new Entity(e.getAttribute("ID"), e.getAttribute("Description"), e.getAttribute("Icon"));
			NodeList attrs = e.getElementsByTagName("ATTR");
			for (int j = 0; j < attrs.getLength(); j++) {
				Element a = (Element) attrs.item(j);
				entity.attrs.list.add(new Attr(a.getAttribute("Name")));
				attrTypes.putIfAbsent(a.getAttribute("Name"), a.getAttribute("Type"));
			}
			entities.list.add(entity);
		}
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			if (e.hasAttribute("Inherits")) {
				Entity heir = entities.items(e.getAttribute("ID")), parent = entities.items(e.getAttribute("Inherits"));
				heir.parent = parent;
				pair(new RelEnd(parent.name, "", heir, 0, true), new RelEnd(heir.name, "", parent, 1, false), heir.inheritance, parent.inheritance);
			}
		}
		list = root.getElementsByTagName("RELATIONSHIP");
		for (int i = 0; i < list.getLength(); i++) {
			RelEnd[] ends = new RelEnd[2];
			for (int side = 0; side < 2; side++) {
				Element r = (Element) ((Element) list.item(i)).getElementsByTagName("RELEND").item(side);
				ends[side] = new RelEnd(r.getAttribute("Name"), r.getAttribute("Description"), entities.items(r.getAttribute("Entity")), side,
						"true".equals(r.getAttribute("OneToSome")));
			}
			pair(ends[0], ends[1], ends[0].entity.ends, ends[1].entity.ends);
		}
	}

	private static void pair(RelEnd a, RelEnd b, Items<RelEnd> at, Items<RelEnd> bt) {
		a.spouse = b;
		b.spouse = a;
		at.list.add(a);
		bt.list.add(b);
	}

	public String modelName() {
		return name;
	}

	public String getAttrType(String attr) throws COMException {
		String type = attrTypes.get(attr);
		if (type == null)
			throw new COMException("No attribute " + attr + " in the model " + name);
		return type;
	}

	public Items<Entity> entities() {
		return entities;
	}

	public Entity entities(String entity) throws COMException {
		return entities.items(entity);
	}

	/** A collection: Count, Items by name or number from 1, Exists. */
	public static class Items<T> {
		final List<T> list = new ArrayList<>();
		private final Function<T, String> name;

		Items(Function<T, String> name) {
			this.name = name;
		}

		public Integer count() {
			return list.size();
		}

		public T items(Object key) throws COMException {
			if (key instanceof Integer && (Integer) key >= 1 && (Integer) key <= list.size())
				return list.get((Integer) key - 1);
			for (T item : list)
				if (name.apply(item).equalsIgnoreCase(String.valueOf(key)))
					return item;
			throw new COMException("Item not found: " + key);
		}

		public Boolean exists(String key) {
			return list.stream().anyMatch(item -> name.apply(item).equalsIgnoreCase(key));
		}
	}

	public static class Entity {
		final String name, description, icon;
		Entity parent;
		final Items<Attr> attrs = new Items<>(a -> a.name);
		final Items<RelEnd> ends = new Items<>(r -> r.name), inheritance = new Items<>(r -> r.name);

		Entity(String name, String description, String icon) {
			this.name = name;
			this.description = description;
			this.icon = icon;
		}

		public String name() {
			return name;
		}

		public String description() {
			return description;
		}

		public String icon() {
			return icon;
		}

		/** Its attributes, then those it inherits. */
		public Items<Attr> attrs() {
			Items<Attr> all = new Items<>(a -> a.name);
			for (Entity e = this; e != null; e = e.parent)
				all.list.addAll(e.attrs.list);
			return all;
		}

		public Attr attrs(String attr) throws COMException {
			return attrs().items(attr);
		}

		public Items<RelEnd> inheritance() {
			return inheritance;
		}

		/** Its relation ends, then those it inherits. */
		public Items<RelEnd> relEnds() {
			Items<RelEnd> all = new Items<>(r -> r.name);
			for (Entity e = this; e != null; e = e.parent)
				all.list.addAll(e.ends.list);
			return all;
		}

		public RelEnd relEnds(String end) throws COMException {
			return relEnds().items(end);
		}
	}

	public static class Attr {
		final String name;

		Attr(String name) {
			this.name = name;
		}

		public String name() {
			return name;
		}
	}

	public static class RelEnd {
		final String name, description;
		final Entity entity;
		final int side;
		final boolean oneToSome;
		RelEnd spouse;

		RelEnd(String name, String description, Entity entity, int side, boolean oneToSome) {
			this.name = name;
			this.description = description;
			this.entity = entity;
			this.side = side;
			this.oneToSome = oneToSome;
		}

		public String name() {
			return name;
		}

		public String description() {
			return description;
		}

		public RelEnd spouse() {
			return spouse;
		}

		public Entity entity() {
			return entity;
		}

		public Boolean isOneToSome() {
			return oneToSome;
		}

		public Integer side() {
			return side;
		}
	}
}
