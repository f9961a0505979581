/*
 * Reads Options.Global.xml from the Data folder under the directory given by
 * RCommonServ.GetRescueDir and parses it into a namespace-aware DOM held in a static field. Both
 * public methods load the file on first call, and later calls reuse the same document. Every file,
 * parse or XPath failure is rethrown as LegacyException.
 */
package com.garvero.cedarbridge.options;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.util.RCommonServ;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RMWGlobalOptions {
	private static Document docGlobalOptions = null;

	private static void loadGlobalOptions() throws LegacyException {
		String sPath = RCommonServ.GetRescueDir() + File.separator + "Data"+ File.separator;
		InputStream is = null;

		try {
			is = new FileInputStream(sPath + "Options.Global.xml");
		} catch(FileNotFoundException e) {
			throw new LegacyException(e);
		}

		DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
		dfactory.setNamespaceAware(true);

		try {
			DocumentBuilder dbuilder = dfactory.newDocumentBuilder();
			// The Data directory's URI is passed as the system ID, so relative references inside
			// the XML resolve against that folder.
			docGlobalOptions = dbuilder.parse(is, new File(sPath).toURI().toString());
		} catch(ParserConfigurationException e) {
			throw new LegacyException(e);
		} catch(SAXException e) {
			throw new LegacyException(e);
		} catch(IOException e) {
			throw new LegacyException(e);
		} finally {
			try {
				// is cannot be null here, because a missing file throws before parsing starts.
				is.close();
			} catch(IOException e) {
				// The document is already parsed or has failed; a close error changes nothing.
			}
		}
	}

	public static Document getDocument() throws LegacyException {
		if(docGlobalOptions == null) {
			loadGlobalOptions();
		}

		return docGlobalOptions;
	}

	public static Set getRootEntities() throws LegacyException {
		Element elem = null;
		TreeSet set = null;
		NodeList list = null;		
		// Matches each CASE inside the RootEntities list of the Repository case, wherever that
		// case sits in the document.
		String sXPathRootEntities = "//CASE[@ID='Repository']/LIST[@NAME='RootEntities']/CASE";

		if(docGlobalOptions == null) {
			loadGlobalOptions();
		}

		try {
			list = XPathAPI.selectNodeList(docGlobalOptions, sXPathRootEntities);
		} catch(TransformerException e) {
			throw new LegacyException(e);
		}

		for(int i=0; i<list.getLength(); i++) {
			elem = (Element)list.item(i);
			String sEntityName = elem.getAttribute("NAME");
			// The set is created only on the first match, so the method returns null rather than
			// an empty set when nothing matches. A CASE without NAME contributes an empty string.
			// The TreeSet sorts names and drops duplicates.
			if(set == null) {
				set = new TreeSet();
			}
			set.add(sEntityName);
		}

		return set;
	}
}
