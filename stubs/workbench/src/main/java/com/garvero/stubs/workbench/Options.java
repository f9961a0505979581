/*
 * Stand-in of the workbench's option manager (ProgID DiaLogic.OptionManager): GetOptions gives the
 * option set of an XML file (read from the install folder's template of the same name while the file
 * does not exist yet), one per file for the whole JVM; its Document answers XPath queries whose
 * nodes are read and changed by attribute, and Save writes the set back.
 */
package com.garvero.stubs.workbench;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Options {

	private static final Map<String, OptionSet> sets = new HashMap<>();

	public OptionSet getOptions(String setName, String file) throws Exception {
		synchronized (sets) {
			String key = new File(file).getCanonicalPath();
			OptionSet set = sets.get(key);
			if (set == null)
				sets.put(key, set = new OptionSet(new File(key)));
			return set;
		}
	}

	/** The options file, or while it is missing the install folder's template of that name. */
	static Document load(File file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.isFile() ? file : template(file.getName()));
	}

	/** The install folder's options template of that name (any case). */
	static File template(String name) throws Exception {
		File[] templates = new File(Registry.rescueDir(), "Templates" + File.separator + "Options").listFiles();
		for (int i = 0; templates != null && i < templates.length; i++)
			if (templates[i].getName().equalsIgnoreCase(name))
				return templates[i];
		throw new FileNotFoundException("No options template " + name);
	}

	/** The text the XPath selects in the document, "" when it selects nothing. */
	static String value(Document doc, String xpath) throws Exception {
		return (String) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.STRING);
	}

	public static class OptionSet {
		private final Document doc;
		private File file;

		OptionSet(File file) throws Exception {
			this.file = file;
			doc = load(file);
		}

		public void setDefaultOptionFile(String file) {
			this.file = new File(file);
		}

		public OptionDocument document() {
			return new OptionDocument(doc);
		}

		public void save() throws Exception {
			file.getParentFile().mkdirs();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
		}
	}

	public static class OptionDocument {
		private final Document doc;

		OptionDocument(Document doc) {
			this.doc = doc;
		}

		public OptionNodes selectNodes(String xpath) throws Exception {
			return new OptionNodes((NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, doc, XPathConstants.NODESET));
		}

		public OptionNode selectSingleNode(String xpath) throws Exception {
			NodeList nodes = selectNodes(xpath).nodes;
			return nodes.getLength() == 0 ? null : new OptionNode((Element) nodes.item(0));
		}
	}

	/** The nodes an XPath selects: Count, and Item by 0-based position. */
	public static class OptionNodes {
		private final NodeList nodes;

		OptionNodes(NodeList nodes) {
			this.nodes = nodes;
		}

		public Integer count() {
			return nodes.getLength();
		}

		public OptionNode item(Integer i) {
			return new OptionNode((Element) nodes.item(i));
		}
	}

	public static class OptionNode {
		private final Element e;

		OptionNode(Element e) {
			this.e = e;
		}

		public String getAttribute(String name) {
			return e.hasAttribute(name) ? e.getAttribute(name) : null;
		}

		public void setAttribute(String name, String value) {
			e.setAttribute(name, value);
		}
	}
}
