/*
 * Reads and writes attributes of an XML options document held behind a COM dispatch pointer, and
 * can ask that object to save it. Both accessors fetch the Document property afresh on each call,
 * run an XPath selection on it, and close it in a finally block; COM failures come out as
 * LegacyException. A path containing ='*' switches both into a multi-node mode whose string
 * format, key=value pairs joined by |, is what getAttribute returns and what setAttribute reads.
 */
package com.garvero.cedarbridge.activex.options;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.options.RMWOptions;

import org.jawin.COMException;
import org.jawin.DispatchPtr;

public class LegacyRMWOptions extends RMWOptions{

	private DispatchPtr dpOptions = null;

	public LegacyRMWOptions(DispatchPtr _dpOptions) {
		dpOptions = _dpOptions;
	}

	public String getAttribute(String xpath, String name) throws LegacyException{
		try {
			String attrValue = "<error>";
			DispatchPtr DomDocument  = (DispatchPtr)dpOptions.invoke("Document");
			try {
			// A path such as /opts/item[@id='*'] becomes /opts/item[@id], so every node carrying
			// that attribute is selected.
			if (xpath.indexOf("='*'")>0) { // select multiple
				//multiple selection

				xpath = xpath.replaceAll("[=]['][*][']", "");
				DispatchPtr IXMLDomNodeList = (DispatchPtr) DomDocument.invoke("selectNodes", xpath);
				Integer Count = (Integer) IXMLDomNodeList.get("Count");
				int count = Count.intValue();
				// attribute name between "[@" and "]" of the last predicate
				int pos = xpath.lastIndexOf("[") + 2;
				String attr = xpath.substring(pos, xpath.lastIndexOf("]"));
				String nm;
				String value;
				attrValue = "";
				for (int i = 0; i < count; i++) {
					DispatchPtr IXMLDomNode = (DispatchPtr)IXMLDomNodeList.invoke("Item", new Integer(i));
					nm = (String) IXMLDomNode.invoke("getAttribute", attr);
					value = (String) IXMLDomNode.invoke("getAttribute", name);
					// Two nodes with id a and b and name values 1 and 2 build "a=1|b=2|"; the
					// trailing bar is cut below, and no match leaves an empty string.
					attrValue+=nm+"="+value+"|";
					IXMLDomNode.close();
					nm = value = null;
				}
				if (attrValue.length() > 0) {
					attrValue = attrValue.substring(0, attrValue.length() - 1);
				}
				IXMLDomNodeList.close();
				IXMLDomNodeList = null;
			} else {
				DispatchPtr IXMLDomElement = (DispatchPtr)DomDocument.invoke("selectSingleNode", xpath);
				attrValue  = (String)IXMLDomElement.invoke("getAttribute", name);
				IXMLDomElement.close();
				IXMLDomElement = null;
			}
			} finally {
				DomDocument.close();
			}
			DomDocument = null;
			return attrValue;
		} catch (COMException e) {
			throw new LegacyException(e);
		}
	}

	public void setAttribute(String xpath, String name, String value) throws LegacyException {
		try {
			DispatchPtr DomDocument  = (DispatchPtr)dpOptions.invoke("Document");
			try {
			if (xpath.indexOf("='*'")>0) { // select multiple
				//multiple selection
				String xpathTmp = xpath;
				// Expects the getAttribute format, so "a=1|b=2" gives the pairs a=1 and b=2, each
				// with both sides present.
				String[] pairs = value.split("[|]");
				String[] pair;
				for (int i = 0; i < pairs.length; i++) {
					pair = pairs[i].split("[=]");
					// The * is replaced by the key, so /opts/item[@id='*'] becomes
					// /opts/item[@id='a'] and one node is updated per pair.
					DispatchPtr IXMLDomElement = (DispatchPtr)DomDocument.invoke("selectSingleNode", xpathTmp.replaceAll("[*]", pair[0]));
					IXMLDomElement.invoke("setAttribute", name, pair[1]);
					IXMLDomElement.close();
					xpathTmp = xpath;
				}
			} else {
				DispatchPtr IXMLDomElement = (DispatchPtr)DomDocument.invoke("selectSingleNode", xpath);
				IXMLDomElement.invoke("setAttribute", name, value);
				IXMLDomElement.close();
			}
			} finally {
				DomDocument.close();
			}
			DomDocument = null;
		} catch (COMException e) {
			throw new LegacyException(e);
		}
	}

	public void save() throws LegacyException {
		try {
			dpOptions.invoke("Save");
		} catch (COMException e) {
			throw new LegacyException(e);
		}
	}
}
