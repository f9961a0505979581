/*
 * Turns the error reports produced for RMW objects into Eclipse problem markers. ProcessJournal
 * reads a journal XML into a map of "name|type" strings, or returns null when it read none.
 * CleanUpMarkers uses that map, or the whole directory tree when it is null, to remove old
 * markers; callers run it before CollectWorkspaceProblems. CollectWorkspaceProblems asks
 * RMWProblemList for pairs of a source and its ".errors" file and hands each pair to AssignErrors,
 * which creates one marker per error line. Object sources are resolved by running RMWObjectSource
 * on the display thread with syncExec. A marker created for a line that belongs to another source
 * carries an RMWSource attribute, and this is how CleanUpMarkers finds it again.
 */
package com.garvero.eclipse.builder;

import com.garvero.eclipse.PreferenceConstants;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.model.RMWModel;
import com.garvero.eclipse.nature.RMWNature;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class RMWProblemCollector {
	
	// One line of an ".errors" file: "[Type] [Name] Row Col Severity message"
	private class ErrLine {
		public String Type;
		public String Name;
		public String Row;
		public String Col;
		public String Severity;
		public String message;
		
		private String s;
		
		/**
		 * Splits off five space-delimited fields in turn, each time keeping only the text after
		 * the first space, and keeps the rest, spaces included, as message. For "[Form] [Main] 12
		 * 5 Warning Field missing" this gives Type Form, Name Main, Row 12, Col 5, Severity
		 * Warning and message "Field missing". With fewer than five spaces indexOf returns -1 and
		 * substring throws StringIndexOutOfBoundsException.
		 */
		public ErrLine(String errstring) {
			s = errstring;
			
			Type = s.substring(0, s.indexOf(" "));
			s = s.substring(s.indexOf(" ") + 1);
			
			Name = s.substring(0, s.indexOf(" "));
			s = s.substring(s.indexOf(" ") + 1);
			
			Row = s.substring(0, s.indexOf(" "));
			s = s.substring(s.indexOf(" ") + 1);

			Col = s.substring(0, s.indexOf(" "));
			s = s.substring(s.indexOf(" ") + 1);

			Severity = s.substring(0, s.indexOf(" "));
			s = s.substring(s.indexOf(" ") + 1);
			
			message = s;
			
			// Drops the first and last character of Type and Name, which strips the square
			// brackets; a token shorter than two characters makes substring throw.
			Type = Type.substring(1, Type.length() - 1);
			
			Name = Name.substring(1, Name.length() - 1);
		}
	}

	/**
	 * Walks fSrcPath recursively. Every file that the workspace maps to an existing IFile goes
	 * into map, keyed by its location string. Files outside the workspace are skipped, and a
	 * directory whose listFiles returns null ends that branch.
	 */
	public void CollectResources(IWorkspaceRoot root, File fSrcPath, Map map) {
		if(fSrcPath.isFile()) {
			IPath ip = new Path(fSrcPath.getAbsolutePath().toString());
			IFile ResSrc = root.getFileForLocation(ip);
			if (ResSrc != null && ResSrc.exists()) {
				ResSrc.getLocation().toString();
				map.put(ResSrc.getLocation().toString(), ResSrc);
			}
		} else if(fSrcPath.isDirectory()) {
			File[] ffSrc = fSrcPath.listFiles();
			if (ffSrc==null) return;
			for(int i=0; i < ffSrc.length; i++) {
				String ffSrc_sep = ffSrc[i].getAbsolutePath().toString();
				CollectResources(root, ffSrc[i], map);
			}
		}
	}
	
	/**
	 * With a null AffectedObjects, removes problem markers from every workspace file under
	 * fSrcPath and returns null. Otherwise it handles only the listed objects and returns a map
	 * from "type|name" to the object's IFile, which is null when the source lies outside the
	 * workspace.
	 */
	public Map CleanUpMarkers(IWorkspaceRoot root, IProject project, String sSrcCatalog, Map AffectedObjects, File fSrcPath) {
		if(AffectedObjects == null) {
			if(fSrcPath.isFile()) {
				IPath ip = new Path(fSrcPath.getAbsolutePath().toString());
				IFile ResSrc = root.getFileForLocation(ip);
				if (ResSrc != null && ResSrc.exists()) {
					// Clean up all markers
					try {
						// Exceptions are swallowed, so the walk goes on with the next file.
						ResSrc.deleteMarkers("com.garvero.eclipse.RMWProblemMarker", false, IResource.DEPTH_INFINITE);
					} catch (Exception e) { }
				}
			} else if(fSrcPath.isDirectory()) {
				File[] ffSrc = fSrcPath.listFiles();
				if (ffSrc==null) return null;
				for(int i=0; i < ffSrc.length; i++) {
					String ffSrc_sep = ffSrc[i].getAbsolutePath().toString();
					CleanUpMarkers(root, project, sSrcCatalog, null, ffSrc[i]);
				}
			}
			return null;
		}
		
		Map map = new HashMap();

		RMWNature nature = RMWModel.getRMWModel().getRMWNature(project);
		
		// Each value is "name|type" as built by ProcessJournal and is split at the first '|'. A
		// value without '|' makes substring throw, and nothing in this method catches it.
		for (int i = 0; i < AffectedObjects.values().toArray().length; i++) {
			String name = "";
			String type = ""; 

			String ss = AffectedObjects.values().toArray()[i].toString();
			int pos = ss.indexOf("|");
			name = ss.substring(0, pos);
			type = ss.substring(pos + 1, ss.length());
			
				// syncExec blocks until RMWObjectSource has run on the display thread, so
				// getSource can be read right after the call returns.
				RMWObjectSource ObjectSource = new RMWObjectSource(nature, sSrcCatalog + File.separator, type, name);
		    Display.getDefault().syncExec(ObjectSource);
				
				IPath ip = new Path(ObjectSource.getSource());
				IFile ResSrc = root.getFileForLocation(ip);
				// The key swaps the order to "type|name", and the entry is stored even when ResSrc
				// is null.
				map.put(type + "|" + name, ResSrc);
				if (ResSrc != null && ResSrc.exists()) {
					// Clean up all markers
					try {
						ResSrc.deleteMarkers("com.garvero.eclipse.RMWProblemMarker", false, IResource.DEPTH_INFINITE);
					} catch (Exception e) { }
				}
					
				try {
					// Clean up all markers referred to this file
					IMarker[] problems = project.findMarkers("com.garvero.eclipse.RMWProblemMarker", false, IResource.DEPTH_INFINITE);
					// Scans every problem marker in the project, not only those on ResSrc, because
					// AssignErrors places markers for this source on other files and records this
					// source's path in RMWSource.
					for (int k = 0; k < problems.length; k++) {
						
						String srcattr = "";
						srcattr = (String) problems[k].getAttribute("RMWSource");

						// Markers that were reported on behalf of the current
						// source file are removed as well
						if(srcattr != null && srcattr.equalsIgnoreCase(ObjectSource.getSource())) {
							problems[k].delete();
						}
					}
				} catch (Exception e) { }
		}

		return map;
	}
	
	/**
	 * Parses JournalFile and maps every Object element to "name|type", taken from its name and
	 * entity attributes. The string is both key and value, so duplicates collapse. Any exception
	 * ends the read silently and keeps what was collected. An empty result becomes null, which
	 * CleanUpMarkers and RMWProblemList treat as having no object list.
	 */
	public Map ProcessJournal(String JournalFile) {
		// Collect all objects listed in the journal
		Document Doc = null;
		Map AffectedObjects = new HashMap();

		try {
			DocumentBuilderFactory docBuilderFactory = null;
			DocumentBuilder docBuilder = null;

			docBuilderFactory = DocumentBuilderFactory.newInstance();
			// These features turn off external general and parameter entities and the loading of
			// an external DTD, so parsing reads only the journal itself.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			docBuilder = docBuilderFactory.newDocumentBuilder();
			Doc = docBuilder.parse(JournalFile);

			NodeList nl = XPathAPI.selectNodeList(Doc.getDocumentElement(), "//Object");

			for(int i = 0; nl != null && i < nl.getLength(); i++) {

				String name = "";
				String type = ""; 
				
				name = PreferenceConstants.getXMLAttribute(nl.item(i), "name");
				type = PreferenceConstants.getXMLAttribute(nl.item(i), "entity");
				AffectedObjects.put(name + "|" + type, name + "|" + type);
		
			}
		} catch (Exception e) { }
		
		if(AffectedObjects.values().toArray().length == 0) {
			AffectedObjects = null;
		}	
		
		return AffectedObjects;
	}
	
	/**
	 * For example, "work\app.db" becomes "work\app\". The property must contain a '.', or
	 * nothing is collected.
	 */
	public void CollectWorkspaceProblems(IProject project, Map AffectedObjects) {
		String sSrcCatalog = "";
		
		try {
			sSrcCatalog = project.getPersistentProperty(new QualifiedName("com.garvero.eclipse", "RMWWorkspacePath"));
		} catch (Exception e) { }
		if ((sSrcCatalog == null) || (sSrcCatalog.lastIndexOf('.') < 0)) return;
		// The catalog keeps a trailing separator, so RMWProblemList and AssignErrors append object
		// paths to it directly.
		sSrcCatalog = sSrcCatalog.substring(0, sSrcCatalog.lastIndexOf('.'));
		sSrcCatalog += File.separator;
		
		RMWNature nature = RMWModel.getRMWModel().getRMWNature(project);

		RMWProblemList ProblemList = new RMWProblemList(nature, sSrcCatalog, AffectedObjects );

		// syncExec blocks until RMWProblemList has filled both lists on the display thread.
		Display.getDefault().syncExec(ProblemList);

		IWorkspaceRoot root = RMWEclipsePlugin.getWorkspace().getRoot();
		
		Vector filelist = ProblemList.getFileList();
		Vector errorlist = ProblemList.getErrorList();
		
	  // The two lists are filled together, so index i pairs a source with its ".errors" file.
	  for (int i = 0; i < filelist.size(); i++) {
	    String s = filelist.elementAt(i).toString();
	    String e = errorlist.elementAt(i).toString();
	
	    // Process each source file against its error file
	    AssignErrors(root, project, sSrcCatalog, s, e);
	  }
	}
	
	/**
	 * Creates one marker per line of the error file, on the workspace file that the line's object
	 * resolves to; lines whose object lies outside the workspace are skipped. Any IO, Core or
	 * runtime exception, including a malformed line or a non-numeric Row, silently ends processing
	 * of the remaining lines.
	 */
	private void AssignErrors(IWorkspaceRoot root, IProject project, String sSrcCatalog, String source, String error) {
    String str = error; 

    BufferedReader  br  = null;
    try {
      FileReader  fr  = new FileReader(str);
      br  = new BufferedReader(fr);
      String s;
      
      RMWNature nature = RMWModel.getRMWModel().getRMWNature(project);
    
      while ((s = br.readLine()) != null) {
      	
        ErrLine e = new ErrLine(s);
        
    		RMWObjectSource ObjectSource = new RMWObjectSource(nature, sSrcCatalog, e.Type, e.Name);
    		Display.getDefault().syncExec(ObjectSource);
				
				IPath ip = new Path(ObjectSource.getSource());
				IFile ResSrc = root.getFileForLocation(ip);
      	
        if (ResSrc != null && ResSrc.exists()) {
          IMarker marker = ResSrc.createMarker("com.garvero.eclipse.RMWProblemMarker");
          
          // Warning maps to a warning marker and Information to an info marker. Critical, Severe,
          // Error and any other word map to an error marker.
          if (e.Severity.equals("Warning")) {
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
          }
          else if (e.Severity.equals("Critical")) {
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
          }
          else if (e.Severity.equals("Severe")) {
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
          }
          else if (e.Severity.equals("Error")) {
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
          }
          else if (e.Severity.equals("Information")) {
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_INFO);
          }
          else {
            marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
          }
          marker.setAttribute(IMarker.MESSAGE, e.message);
          marker.setAttribute(IMarker.LINE_NUMBER, Integer.parseInt(e.Row));
          
          // When the paired source differs from the object's own file, compared ignoring case, the
          // message names that source and RMWSource records its path. CleanUpMarkers uses that
          // attribute to delete the marker when that source is processed again.
          if (!source.toUpperCase().equals(ObjectSource.getSource().toUpperCase())) {
          	File fs = new File(source);
          	marker.setAttribute(IMarker.MESSAGE, "Occurred in [" + fs.getName().toString() + "] - " + e.message);
            marker.setAttribute("RMWSource", source);
          } 

          // The column is kept only in the custom RMWCol attribute; a non-numeric value throws
          // NumberFormatException and ends the loop like other runtime errors.
          marker.setAttribute("RMWCol", new Integer(e.Col));

        }
      }
      br.close();
      fr.close();

    }
    catch (FileNotFoundException e) {
    }
    catch (IOException e) {
    }
    catch (CoreException e) {
    }
    catch (RuntimeException e) {
    }
    finally {
      // Closes the reader on every path, including after an exception.
      if (br != null) {
        try {
          br.close();
        } catch (IOException ex) { }
      }
    }


	}

}
