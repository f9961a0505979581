/*
 * Exercises RXPQuery's parsing of compact condition strings into its XML query tree. It checks the
 * serialized XML of an object query with a related clause, escape and negation handling in single
 * conditions, and that malformed condition strings raise RXPException.
 */
package com.garvero.cedarbridge.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.w3c.dom.Element;

public class RXPQueryTest {

	@Test
	public void objectQueryFromStrings() throws RXPException {
		RXPQuery q = new RXPQuery();
		// "*USE" becomes a relset flag USE, "ID:RelId" becomes a fetchid aliased RelId, and the
		// leading "~" of "~Kind = PAR" becomes negate="true".
		Element rel = q.Related("*USE", "ID:RelId", "~Kind = PAR", null);
		q.Add(q.Object(true, "COBOL", ">Name,ID", "(Status <> closed & Size >= 10 | id in 1,2)", rel));
		// Whitespace between tags is removed so the contains checks do not depend on how toXML
		// indents.
		String xml = q.toXML().replaceAll(">\\s+<", "><");
		assertTrue(xml, xml.contains("<object global=\"false\"><objecttype><type name=\"COBOL\"/></objecttype>"));
		// ">Name" yields a fetchattr with order="asc".
		assertTrue(xml, xml.contains("<fetchattr as=\"Name\" name=\"Name\" order=\"asc\"/><fetchid as=\"ID\"/>"));
		assertTrue(xml, xml.contains("<cond><and><attr arg=\"closed\" name=\"Status\" op=\"&lt;&gt;\"/>"
				+ "<attr arg=\"10\" name=\"Size\" op=\"&gt;=\"/><id in=\"1,2\"/></and></cond>"));
		assertTrue(xml, xml.contains("<related><reltype><relset flag=\"USE\"/></reltype><fetchid as=\"RelId\"/>"
				+ "<cond><attr arg=\"PAR\" name=\"Kind\" negate=\"true\" op=\"=\"/></cond></related>"));
	}

	@Test
	public void escapesAndDoubleNegation() throws RXPException {
		RXPQuery q = new RXPQuery();
		// The backslash escapes the closing parenthesis, so it stays in the value. The two tildes
		// cancel each other, leaving negate="false".
		Element e = q.CondOr("Name like A\\)B", "~(~Size < 3)");
		assertEquals("A)B", ((Element) e.getFirstChild()).getAttribute("arg"));
		assertEquals("false", ((Element) e.getLastChild()).getAttribute("negate"));
	}

	@Test
	public void malformedConditionsAreReported() {
		// Each string, the empty one included, must make CondAnd throw RXPException; if any is
		// accepted, fail names it.
		String[] bad = { "a=1 & b=2", "((a=1) b=2)", "Name ?? some value", "Name = x\\", "id <> 3", "(a=1", "|a=1", "Name in", "" };
		for (String cond : bad) {
			try {
				new RXPQuery().CondAnd(cond, "b=1");
				fail("accepted " + cond);
			} catch (RXPException e) {
				// reported as the code means to
			}
		}
	}
}
