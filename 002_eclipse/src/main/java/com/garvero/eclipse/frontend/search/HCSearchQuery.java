/*
 * Runs an HCQuery over one resource and turns each returned object into a ClipperMatch in a lazily
 * created ClipperSearchResult. run executes AddMatches synchronously on the display thread and
 * reports any error it recorded as an ERROR status. Every match targets the file object given to
 * the constructor.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.hypercode.HCAttr;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.hypercode.HCQuery;
import com.garvero.cedarbridge.util.RCollection;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.RMWModel;

import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.swt.widgets.Display;

public class HCSearchQuery extends ClipperSearchQuery
{
	private HCQuery hcquery;
	private ClipperSearchResult fResult;
	private Object file;
	
	public HCSearchQuery(Object _file,HCQuery _hcquery,String description)
	{
		super(RMWModel.getRMWModel().getResourceName(_file),description);
		hcquery=_hcquery;
		file=_file;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.ISearchQuery#canRunInBackground()
	 */
	public boolean canRunInBackground() {
		// Returning false tells the search framework not to run this query in the background.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.ISearchQuery#getSearchResult()
	 */
	public ISearchResult getSearchResult() {
		// A single result instance is created on first use and returned on every later call.
		if (fResult == null) {
			fResult= new ClipperSearchResult(this);
		}
		return fResult;
	}
	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.ISearchQuery#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public IStatus run(IProgressMonitor monitor)  {
		MultiStatus status= new MultiStatus("org.eclipse.search", IStatus.OK, "status", null);
		AbstractTextSearchResult searchResult = (AbstractTextSearchResult) getSearchResult();
		AddMatches addMatches=new AddMatches(hcquery,searchResult);
		// syncExec blocks until the loop has finished on the UI thread, so error is complete when
		// read below.
		Display.getDefault().syncExec(addMatches);
		if (addMatches.error != null) {
			status.add(new Status(IStatus.ERROR, "org.eclipse.search", IStatus.ERROR,
					"Error while reading search results", addMatches.error));
		}
		return status;
	}
	private class AddMatches implements Runnable
	{
		HCQuery query;
		AbstractTextSearchResult searchResult;
		Exception error;
		public AddMatches(HCQuery hcQuery,
				AbstractTextSearchResult searchResult) { 
			query=hcQuery;
			this.searchResult=searchResult;
		}
		public void run()
		{
			try {
				for(;!query.EOF();query.MoveNext())
				{
					HCObject hcobj=query.getObject();
					HashMap AttrsAndValues=new HashMap();
					try
					{
						IProjectInfoProvider provider=RMWModel.getRMWModel().getProjectProvider(file);
						AttrsAndValues.put("Program",provider.getResourceName(file).toString());
						AttrsAndValues.put("File",provider.getFullPath(file).toOSString());
						// From is the start selection; Offset is the inclusive length, so a
						// selection from 10 to 14 gives 5.
						AttrsAndValues.put("From",new Integer(hcobj.getFromSel()).toString());
						AttrsAndValues.put("Offset",new Integer(hcobj.getToSel()-hcobj.getFromSel()+1).toString());
						RCollection col=hcobj.getEntity().getAttrs();
						for(int i=0;i<col.Count();i++)
						{
							String attrname=((HCAttr)col.Item(i)).getName();
							// Each entity attribute is stored under its own name, so one named
							// like a fixed key above replaces that value.
							AttrsAndValues.put(attrname,hcobj.getAttribute(attrname));
						}	
					}
					catch(HCException ex)
					{
						// The map keeps whatever was put before the failure, and the match is
						// still added; a later error replaces an earlier one.
						error=ex;
					}
					// Add the new match
					ClipperMatch m = new ClipperMatch(file,
									RMWModel.getRMWModel().getResourceName(file),file,AttrsAndValues,
									hcobj.getFromSel(),hcobj.getToSel()-hcobj.getFromSel()+1);
					searchResult.addMatch(m);
				}
			} catch (LegacyException e) {
				error=e;
			}
		}
	}
}
