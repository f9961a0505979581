/*
 * Builds a tabular report in memory and renders it as an XML DOM, as HTML through an XSL
 * stylesheet, or as CSV. Callers add ReportRecord rows through newRecord, choose the columns to
 * show with refreshModel, and set the stylesheet with setXSLTemplate. toXML rebuilds the DOM from
 * the records every time it runs. toHTML calls toXML itself, but toCSV only reads the current DOM,
 * so it needs an earlier toXML or toHTML run with at least one checked column. The static columns
 * list is shared by every instance and emptied by each constructor.
 */
package com.garvero.eclipse.frontend.util;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReportGenerator {

	private String sXML;
	/** The XSL template that is used to transform the report and its records */
	private String sXSLTemplate;
	/** The title of the report. Will be used in the report XML format for labeling purposes. */
	private String reportTitle; 
	/** Containes record's field name and field caption */
	private Element recordFormat; 
	/** The list of records(ReportRecord) */
	private Vector records; 
	/**
	 * The DOM this generator fills. toXML replaces its root element on every call, so nodes kept
	 * from an earlier call end up in a detached tree.
	 */
	private Document reportXML; 
	private String reportHTML;
	private String reportCSV;
	private String sOutFile;
	private String   additionalData;
	/* Original columns */
	public static Vector columns = new Vector();
	/**
	 * Column names chosen for output, in display order. toXML emits one element per entry, so when
	 * this is empty every record has no fields and is dropped as empty.
	 */
	private Vector checkedColumns;
	
	private static final String REPORT = "LCReport";
	private static final String HEADER = "LCReportHeader";
	private static final String FORMAT = "LCRecordFormat";
	private static final String RECORD = "LCRecord";
	private static final String FOOTER = "LCReportFooter";
	/**
	 * CRLF starts each CSV record line, and lone CR characters are stripped from transformed HTML.
	 */
	private static final String vbCrLf = "\r\n";
	private static final String vbCr = "\r";
	private static final String vbLf = "\n";
	
	public ReportGenerator(String reportTitle)
	{
		this.init();
		this.createHeader(reportTitle);
	}
	public ReportGenerator()
	{
		this.init();
	}
	/**
	 * Runs from both constructors. It starts with no records and an empty root element, so the
	 * first removeChild in toXML has a root to remove. A ParserConfigurationException is
	 * swallowed, which leaves reportXML null.
	 */
	private void init()
	{
		this.records = new Vector();
		// Clears the list shared by all instances, not just this one's.
		columns.removeAllElements();
		this.checkedColumns = new Vector();
		try {
			this.reportXML = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			this.reportXML.appendChild( this.reportXML.createElement( REPORT ));
		} catch (ParserConfigurationException e) {}
	}
	public String getTitle()
	{
		return this.reportTitle;
	}
	public void createHeader(String title)
	{
		this.reportTitle = title;
	}
	public void createFooter(String data)
	{
		this.additionalData = data;
	}
	/**
	 * The record is stored before it is returned, so fields the caller adds to it later appear in
	 * the next toXML.
	 */
	public ReportRecord newRecord()
	{
		ReportRecord r = new ReportRecord();
		this.records.add(r);
		return r;
	}
	/**
	 * Trims the name and turns spaces into underscores, so " Unit Price " becomes "Unit_Price".
	 * Other characters pass through unchanged, and createElement still rejects names that are not
	 * valid XML.
	 */
	private String createValidXMLName(String str)
	{
		str = str.trim();
		str = str.replace(' ', '_');
		return str;
	}
	/**
	 * Emits the title header, then a format element with one child per checked column, then one
	 * record element per ReportRecord, then a footer stamped with the current local time. Records
	 * whose matched values are all blank after trimming are removed again, so the output can hold
	 * fewer records than getRecords.
	 */
	public Document toXML()
	{
		/* Clear the reportXML. 1st remove the root element and create new one. */
		this.reportXML.removeChild(this.reportXML.getDocumentElement());
		this.reportXML.appendChild(this.reportXML.createElement(REPORT));
		Element header = (Element)this.reportXML.getDocumentElement().appendChild(this.reportXML.createElement(HEADER));
		header.appendChild(this.reportXML.createTextNode((this.reportTitle == null ? "" : this.reportTitle) ));
		
		if( !this.checkedColumns.isEmpty())
		{
			Element format = this.reportXML.createElement(FORMAT);
			this.recordFormat = (Element)this.reportXML.getDocumentElement().appendChild(format);
			Vector fields = this.checkedColumns;
			
			for(int k=0;k<fields.size();k++)
			{
				// The element name is the cleaned name, while CAPTION keeps the raw text, e.g.
				// "Unit Price" gives <Unit_Price CAPTION="Unit Price"/>.
				Element formatField = (Element)this.recordFormat.appendChild(this.reportXML.createElement(this.createValidXMLName((String)this.checkedColumns.get(k))));
				formatField.setAttribute("CAPTION", (String)this.checkedColumns.get(k));
			}
		}
		for(int i=0;i<this.getRecords().size();i++)
		{
			ReportRecord r = (ReportRecord)this.getRecords().get(i);
			Element record = (Element)this.reportXML.getDocumentElement().appendChild(this.reportXML.createElement(RECORD));
			boolean empty = true;
			
			// Every checked column gets an element even when the record has no field of that name,
			// so cells stay aligned across records; such an element stays empty.
			for(int j=0;j<this.checkedColumns.size();j++)
			{
				/* Add an element for each checked column */
				Element field = (Element)record.appendChild(this.reportXML.createElement(this.createValidXMLName((String)this.checkedColumns.get(j))));
				Vector fields = r.getFields();
				/* Add ReportField values. But only in those fields that are exist */
				for(int k=0;k<fields.size();k++)
				{
					ReportField f = (ReportField)fields.get(k);
					String name = f.getFieldName();
					if(((String)this.checkedColumns.get(j)).equals(name))
					{
						// One non-blank value anywhere in the record is enough to keep the record.
						if(!f.getFieldValue().trim().equals(""))
							empty = false;
						field.appendChild(this.reportXML.createTextNode((f.getFieldValue().trim())));
						/* For attributes */
						if(f.getAttrs() != null)
						{
							Iterator iter = f.getAttrs().keySet().iterator();
							while (iter.hasNext()) 
							{
								String key = (String)iter.next();
								field.setAttribute(key, (String)f.getAttrs().get(key));
							}
						}
						/* Only the first field with a matching name is used */
						break;
					}
				}
			}
			if(empty == true) this.reportXML.getDocumentElement().removeChild(record);
		}
		Element footer = (Element)this.reportXML.getDocumentElement().appendChild(this.reportXML.createElement(FOOTER));
		// The footer date uses a 12-hour clock with an AM/PM marker, followed by month/day/year in
		// the default time zone.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		String DATE_FORMAT = "hh:mm:ss a MM/dd/yyyy";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		sdf.setTimeZone(TimeZone.getDefault());
		footer.setAttribute("date", sdf.format(cal.getTime()));
		if(this.additionalData != null)
			footer.appendChild(this.reportXML.createTextNode((this.additionalData)));
		
		return this.reportXML;
	}
	/**
	 * Regenerates the XML, then transforms it with the stylesheet named by sXSLTemplate, which
	 * StreamSource takes as a system id. On a transformer error the stack trace is printed and the
	 * previous reportHTML is returned, which may be null.
	 */
	public String toHTML()
	{
		try {
			this.toXML();
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(new StreamSource(this.sXSLTemplate));
			StringWriter writer = new StringWriter();
			Result result = new StreamResult(writer);
			// The root is turned into text by RMWUtil.DocumentToXML and read back as the source of
			// the transform.
			transformer.transform(new StreamSource(new StringReader(RMWUtil.DocumentToXML(this.reportXML.getDocumentElement()))), result);
			this.reportHTML = writer.toString();
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}
		return this.reportHTML;
	}
	/**
	 * Joins the title and caption lines with the record lines. The header ends in LF, and each
	 * record line begins with CRLF.
	 */
	public String toCSV()
	{
		this.reportCSV = this.recordFormatToCSV() + this.recordsToCSV();
		return this.reportCSV;
	}
	/**
	 * Puts the title roughly in the middle of the row: cols/2 commas go before it and the rest
	 * after. With 5 columns the line is ",,Title,,," so the title lands in the third cell. The
	 * caption row follows with each caption quoted and no line ending.
	 */
	private String recordFormatToCSV() {
		char a[] = null, b[] = null;
		/* Retrieve RecordFormat from the XML data and create header */
		Element recordFormat = null;
		NodeList list = this.reportXML.getDocumentElement().getChildNodes();
		for(int i=0;i<list.getLength();i++)
		{
			if(((Element)(list.item(i))).getNodeName().equals(FORMAT) == true)
			{
				recordFormat = (Element)(list.item(i));
				break;
			}
		}
		int cols = recordFormat.getChildNodes().getLength();
		a = new char [cols/2];
		Arrays.fill(a, ',');
		b= new char [cols - (cols/2)];
		Arrays.fill(b, ',');
		String res = String.valueOf(a) + this.getTitle() + String.valueOf(b) + "\n";
		
		for(int i=1;i<=cols;i++)
		{
			Element xe = (Element)recordFormat.getChildNodes().item(i-1);
			
			res += ((i==1) ? "" : ",") + "\"" + xe.getAttribute("CAPTION") + "\"";
		}
		return res;
	}
	/**
	 * Transforms each record element on its own with the same stylesheet and turns every td cell
	 * of the result into one quoted CSV value. Unlike toHTML, transformer errors here are rethrown
	 * as unchecked exceptions.
	 */
	private String recordsToCSV() {
		String html, res, s, records = "";
		int p, k;

		/* Convert each record to CSV by transforming its XML 
		 * representation to HTML and then converting the HTML to CSV
		 * */
		NodeList list = this.reportXML.getDocumentElement().getChildNodes();
		for(int k_=0;k_<list.getLength();k_++)
		{
			if(((Element)(list.item(k_))).getNodeName().equals(RECORD) == true)
			{
				Element record = (Element)(list.item(k_));
				html = "";
				/* Convert XML record to HTML */
				try {
				TransformerFactory tFactory = TransformerFactory.newInstance();
				Transformer transformer = tFactory.newTransformer(new StreamSource(this.sXSLTemplate));
				StringWriter writer = new StringWriter();
				Result result = new StreamResult(writer);
				transformer.transform(new StreamSource(new StringReader(RMWUtil.DocumentToXML(record))), result);
				html = writer.toString();
				} catch (TransformerConfigurationException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				} catch (TransformerException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
		
		/* Replace &#0017 symbols with their actual values (17) */
			NumberFormat form = new DecimalFormat( "00" );
				// Turns the character references "&#0001;" to "&#0031;" back into control
				// characters. For example, i = 10 restores the line feed that TBox.SEPARATOR
				// encodes.
				for (int i = 1; i <= 31; i++ )
				html = html.replaceAll( ("&#00" + form.format( i ) + ";"), String.valueOf( (char) i ) );
				// Dropping CR means line breaks restored inside cells end up as a bare LF.
				html = html.replaceAll(vbCr, "");
				
				res = vbCrLf; 
				k = 0;
				/* Retrieve each record's field and convert its value to the CSV format.
				 * Placing field's value in the double quotes.
				 * Additional treatment is removing all HTML tags and adding new line 
				 * symbols instead of <br> and <hr> tags
				 */
				while (true) {
					// Finds the next cell, skips past the end of its opening tag so any attributes
					// are ignored, and takes the text up to "</td>". The next search starts at
					// that closing tag.
					p = html.indexOf("<td", k);
					if (p == -1) break;
					p = html.indexOf(">", p + "<td".length()) + 1;
					k = html.indexOf("</td>", p);
					s = html.substring(p, k);
					// Inner quotes are doubled, so say "5" becomes "say ""5""".
					res += "\"" + removeHTML(s).replaceAll("\"", "\"\"") + "\",";
				}
				/* Remove the last comma */
				int lastComma = res.lastIndexOf(",");
				if (lastComma != -1)
					res = res.substring(0, lastComma);
				records += res;
			}
		}
		return records;
	}
	/**
	 * Strips tags from a cell's inner HTML, turning <br>, <hr>, <pre> and the self-closing forms
	 * of br and hr into newlines. The match is exact after lowercasing, so "<br />" with a space
	 * adds nothing. For example, "a<br>b" becomes "a", a newline, then "b".
	 */
	private String removeHTML(String html) {
		int p, k;
		String s, res = "";

		k = 0;
		// Keeps the text before the first tag. With no tag at all this is empty, the loop ends at
		// once, and the whole string is appended after it.
		res = html.substring(0, Math.max(html.indexOf("<"), 0));
		while (true) {
			p = html.indexOf("<", k);
			if (p == -1) break;
			k = html.indexOf(">", p + 1) + 1;
			s = new String(html.substring(p, k)).toLowerCase();
			if (s.equals("<br>") || s.equals("<br/>")) 
				res += "\n";
			if (s.equals("<hr>") || s.equals("<hr/>")) 
				res += "\n";
			if (s.equals("<pre>")) 
				res += "\n";
			p = html.indexOf("<", k);
			if (p == -1) break;
			s = html.substring(k, p);
			k = p - 1;
			res += s;
		}
		res += html.substring(k);
		/* Replace some HTML symbols with their actual representations */
		res = res.replaceAll("&lt;", "<");
		res = res.replaceAll("&gt;", ">");
		res = res.replaceAll("&quot;", "\"");
		res = res.replaceAll("&nbsp;", " ");
		// &amp; is decoded last, so "&amp;lt;" ends as "&lt;" rather than "<".
		res = res.replaceAll("&amp;", "&");
		return res;
	}
	public String getReportHTML()
	{
		return this.reportHTML;
	}
	public Vector getRecords()
	{
		return this.records;
	}
	public ReportRecord getRecord(int index)
	{
		return (ReportRecord)this.records.get(index);
	}
	public Document getReportXML()
	{
		return this.reportXML;
	}
	/**
	 * Replaces the DOM. The next toXML removes its root and rebuilds from the records.
	 */
	public void setReportXML(Document xml)
	{
		this.reportXML = xml;
	}
	public String getXSLTemplate()
	{
		return this.sXSLTemplate;
	}
	public void setXSLTemplate(String sXSLFile)
	{
		this.sXSLTemplate = sXSLFile;
	}
	public Vector getCheckedColumns()
	{
		return this.checkedColumns;
	}
	/**
	 * Stores the caller's vector itself, so later changes the caller makes to it show up in
	 * output.
	 */
	public void refreshModel(Vector cols)
	{
		this.checkedColumns = cols;
	}
	/**
	 * Starts from a copy of the shared columns list and removes every name that some record holds
	 * with a non-empty value. What remains are the columns with no data. The value is not trimmed
	 * here, so a value of only spaces counts as data, whereas toXML treats it as blank.
	 */
	public Vector getEmptyColumns()
	{
		Vector emptyColumns = new Vector();
		emptyColumns.addAll(columns);
		Vector records = this.getRecords();
		for(int k=0;k<columns.size();k++)
		{
			 for(int i=0;i<records.size();i++)
			 {
				ReportRecord r = this.getRecord(i);
				Vector fields = r.getFields();
				for(int j=0;j<fields.size();j++)
				{
					ReportField f = r.getField(j);
					try
					{
						/* A column with a non-empty value is not empty */
						if( f.getFieldName().equals((String)(ReportGenerator.columns).get(k)) )
							if( !(f.getFieldValue()).equals("") )
								if(emptyColumns.removeElement(((String)(ReportGenerator.columns).get(k))) == false)
									continue;
						if(emptyColumns.isEmpty()) break;
						else continue;
					}
					catch(ArrayIndexOutOfBoundsException e)
					{
						continue;
					}
				}
					if(emptyColumns.isEmpty() || ((i+1) == records.size())) break;
				
			 }
			if(emptyColumns.isEmpty()) return emptyColumns;
		}
		return emptyColumns;
	}
}
