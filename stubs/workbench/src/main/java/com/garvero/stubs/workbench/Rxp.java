/*
 * Stand-in of the workbench's XML query record set (a repository's CreateRXPRecorset): Execute runs
 * the query put in xml, <query><object><objecttype>(type|typeset)</objecttype> fetches <cond/>
 * <related><reltype>(rel|relset|or)</reltype> fetches <object>fetches</object></related></object>,
 * one row per object, or per object and link when the query has a related part; fields by "as" name.
 */
package com.garvero.stubs.workbench;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jawin.COMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.garvero.stubs.workbench.Store.Row;

public class Rxp {

	private final Repository rep;
	private String xml;
	private final List<Map<String, String>> rows = new ArrayList<>();
	private int pos;

	Rxp(Repository rep) {
		this.rep = rep;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public void clear() {
		rows.clear();
		pos = 0;
	}

	public Boolean eof() {
		return pos >= rows.size();
	}

	public void moveNext() {
		pos++;
	}

	public Fields fields() {
		return eof() ? null : new Fields(rows.get(pos));
	}

	public Boolean execute(String projectId) throws Exception {
		clear();
		Element query = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		Element object = child(query, "object");
		Element related = child(object, "related");
		try (Store s = rep.store()) {
			for (Erd.Entity entity : rep.erd.entities.list) {
				if (!isOf(child(object, "objecttype"), entity))
					continue;
				for (Row r : rep.all(s, entity.name, projectId)) {
					if (!cond(child(object, "cond"), r))
						continue;
					Map<String, String> row = fetch(object, r, null, new LinkedHashMap<>());
					if (related == null)
						rows.add(row);
					else
						for (Object[] l : s.links(r.id, true)) {
							Erd.Relation rel = rep.erd.relations.item(l[0]);
							Row other = s.get(((Number) l[1]).longValue());
							if (isOf(child(related, "reltype"), rel) && cond(child(related, "cond"), other)) {
								Map<String, String> joined = fetch(related, other, rel, new LinkedHashMap<>(row));
								Element relatedObject = child(related, "object");
								rows.add(relatedObject == null ? joined : fetch(relatedObject, other, null, joined));
							}
						}
				}
			}
		}
		return true;
	}

	private static Element child(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(tag))
				return (Element) n;
		return null;
	}

	private static List<Element> children(Element parent) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	/** Whether an entity (objecttype) or a relation (reltype) is among those the element names. */
	private boolean isOf(Element types, Object what) throws COMException {
		for (Element t : children(types)) {
			boolean match;
			switch (t.getTagName()) {
			case "type":
			case "rel":
				match = ((Erd.Named) what).name().equalsIgnoreCase(t.getAttribute("name"));
				break;
			case "typeset":
				match = (((Erd.Entity) what).flags & rep.erd.entityFlags.item(t.getAttribute("flag")).value) != 0;
				break;
			case "relset":
				match = (((Erd.Relation) what).flags & rep.erd.relFlags.item(t.getAttribute("flag")).value) != 0;
				break;
			default:
				match = isOf(t, what);
			}
			if (match)
				return true;
		}
		return false;
	}

	private boolean cond(Element c, Row r) {
		if (c == null)
			return true;
		boolean any = false, all = true;
		for (Element e : children(c)) {
			boolean v = test(e, r);
			any |= v;
			all &= v;
		}
		return c.getTagName().equals("or") ? any : all;
	}

	private boolean test(Element e, Row r) {
		switch (e.getTagName()) {
		case "and":
		case "or":
			return cond(e, r);
		case "id":
			String id = String.valueOf(r.id);
			return e.hasAttribute("in") ? Arrays.asList(e.getAttribute("in").split("\\s*,\\s*")).contains(id) : id.equals(e.getAttribute("equals"));
		case "attr":
			String name = e.getAttribute("name"), arg = e.getAttribute("arg");
			String value = name.equalsIgnoreCase("Name") ? r.name : r.attr(name);
			boolean v;
			switch (e.getAttribute("op")) {
			case "<>":
				v = !value.equalsIgnoreCase(arg);
				break;
			case "like":
				v = value.toUpperCase().matches(arg.toUpperCase().replace("%", ".*").replace("_", "."));
				break;
			default:
				v = value.equalsIgnoreCase(arg);
			}
			return v != "true".equals(e.getAttribute("negate"));
		default:
			throw new IllegalArgumentException("Unknown condition " + e.getTagName());
		}
	}

	/** Adds the fetches of the element about the object r; inside related, fetchtype is the relation rel. */
	private static Map<String, String> fetch(Element e, Row r, Erd.Relation rel, Map<String, String> row) {
		for (Element f : children(e)) {
			String as = f.getAttribute("as");
			switch (f.getTagName()) {
			case "fetchid":
				row.put(as, String.valueOf(r.id));
				break;
			case "fetchtype":
				row.put(as, rel != null ? rel.name : r.entity);
				break;
			case "fetchdisplay":
				row.put(as, r.name);
				break;
			case "fetchsource":
				row.put(as, r.attr("Source"));
				break;
			case "fetchorigin":
				row.put(as, r.attr("OriginalSource"));
				break;
			case "fetchattr":
				row.put(as.isEmpty() ? f.getAttribute("name") : as, f.getAttribute("name").equalsIgnoreCase("Name") ? r.name : r.attr(f.getAttribute("name")));
				break;
			default:
			}
		}
		return row;
	}

	/** The fields of the current row, by name or by 0-based position. */
	public static class Fields {
		private final Map<String, String> row;

		Fields(Map<String, String> row) {
			this.row = row;
		}

		public Integer count() {
			return row.size();
		}

		public Field item(Object key) throws COMException {
			List<String> names = new ArrayList<>(row.keySet());
			for (int i = 0; i < names.size(); i++)
				if (key.equals(i) || names.get(i).equalsIgnoreCase(key.toString()))
					return new Field(names.get(i), row.get(names.get(i)));
			throw new COMException("No field " + key);
		}
	}

	public static class Field {
		private final String name, value;

		Field(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String name() {
			return name;
		}

		public String asString() {
			return value;
		}

		public Object value() {
			return value;
		}
	}
}
