/*
 * Loads one of three option template files from Templates/Options under the directory given by
 * RCommonServ.GetRescueDir when the object is constructed. Each instance parses its own
 * namespace-aware DOM once. checkAttribute then tests XPath expressions against that document
 * without changing it.
 */
package com.garvero.cedarbridge.options;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.util.RCommonServ;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RMWTemplateOptions {
	public static int PROJECT_OPTIONS = 1;
	public static int WORKSPACE_OPTIONS = 2;
	public static int USER_OPTIONS = 3;
	
	private Document docOptions = null;

	public RMWTemplateOptions(int options) throws LegacyException {
		loadOptions(options);
	}

	private void loadOptions(int options) throws LegacyException {
		String sPath = RCommonServ.GetRescueDir() + File.separator + "Templates" + File.separator + "Options" + File.separator;
		InputStream is = null;

		try {
			// Only the three constants match. Any other value opens no file and leaves is null,
			// which is why the finally block checks it before closing.
			if(options == PROJECT_OPTIONS) {
				is = new FileInputStream(sPath + "Options.Project.xml");
			} else if(options == WORKSPACE_OPTIONS) {
				is = new FileInputStream(sPath + "Options.Workspace.xml");
			} else if(options == USER_OPTIONS) {
				is = new FileInputStream(sPath + "Options.User.xml");
			}
		} catch(FileNotFoundException e) {
			throw new LegacyException(e);
		}

		DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
		dfactory.setNamespaceAware(true);

		try {
			DocumentBuilder dbuilder = dfactory.newDocumentBuilder();
			// The directory's URI serves as the system ID, so relative references resolve against
			// Templates/Options.
			docOptions = dbuilder.parse(is, new File(sPath).toURI().toString());
		} catch(ParserConfigurationException e) {
			throw new LegacyException(e);
		} catch(SAXException e) {
			throw new LegacyException(e);
		} catch(IOException e) {
			throw new LegacyException(e);
		} finally {
			try {
				if(is != null)
					is.close();
			} catch(IOException e) {
				// The document is already parsed or has failed; a close error changes nothing.
			}
		}
	}

	/**
	 * Returns true when the XPath selects at least one node. Any exception, including one from a
	 * malformed expression, is caught and yields false, so false stands for both a bad path and a
	 * missing node.
	 */
	public boolean checkAttribute(String xpath) throws LegacyException {
		try {
			NodeList results = XPathAPI.selectNodeList(docOptions, xpath);
			if(results.getLength() > 0) {
				return true;
			}
		} catch(Exception e) {

		}

		return false;
	}
}
