/*
 * Holds the matches a search query produced, builds the result label and tallies matches per
 * description into filter entries. It also maps matches to files and editors for the search
 * framework. computeCriteriaFilters rebuilds the per-description counts, and getLabel sums the
 * counts of enabled entries when enableFilters is set. getMatchCount returns a filtered count only
 * when its direct caller is a method named gotoPreviousMatch. Every match is cast to ClipperMatch,
 * so only ClipperMatch instances may be added.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.model.RMWModel;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;
import org.eclipse.search.ui.text.Match;
import org.eclipse.ui.IEditorPart;

public class ClipperSearchResult extends AbstractTextSearchResult implements IEditorMatchAdapter, IFileMatchAdapter {

	private final Match[] EMPTY_ARR= new Match[0];
	private ClipperSearchQuery fQuery;
	/**
	 * When true, getLabel appends the enabled-filter total and getMatchCount may return a filtered
	 * count.
	 */
	public boolean enableFilters=false;
	/**
	 * Tally for one match description: how many matches carry it and whether that filter is
	 * switched on.
	 */
	public class FiltersElement
	{
		public int count;
		public boolean enable;
		public FiltersElement(int _count,boolean _enable)
		{
			count=_count;enable=_enable;
		}
	}
	/**
	 * Keys are match Description values, which may be null; entries are created only by
	 * computeCriteriaFilters, and their enable flags are set outside this class.
	 */
	public HashMap criteriaFilters = new HashMap(5,5);
	public ClipperSearchResult(ClipperSearchQuery job) {
		fQuery= job;
	}
	/**
	 * HCSearchQuery extends ClipperSearchQuery, so it is stored in the same field.
	 */
	public ClipperSearchResult(HCSearchQuery job) {
		fQuery= job;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.ISearchResult#getImageDescriptor()
	 */
	public ImageDescriptor getImageDescriptor() {
		return RMWEclipsePlugin.getDefault().getImageDescriptor("tsearch_dpdn_obj.gif"); //$NON-NLS-1$
	}

	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.ISearchResult#getLabel()
	 */
	public String getLabel() {
		String title;
		// One match uses the singular label; for 3 matches the plural pattern is formatted with
		// {0} = 3.
		if (getMatchCount() == 1) {
			title= fQuery.getSingularLabel();
		} else {
			title= MessageFormat.format(fQuery.getPluralPattern(), new Object[] { new Integer(getMatchCount()) });
		}
		// Counts come from the last computeCriteriaFilters call; entries A(count 4, enabled) and
		// B(count 2, disabled) add a total of 4 to the title.
		if(enableFilters)
		{
				int filtersmatched=0;
				Iterator iter=criteriaFilters.values().iterator();
				while(iter.hasNext())
				{
					FiltersElement elem=(FiltersElement)iter.next();
					if(elem.enable)
						filtersmatched+=elem.count;
				}
				title+=" ("+RMWEclipsePlugin.getResourceString("clipper_filters_matched")+" "+filtersmatched+")";
		}
			
		return title;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.ISearchResult#getTooltip()
	 */
	public String getTooltip() {
		return getLabel();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.text.IFileMatchAdapter#getFile(java.lang.Object)
	 */
	public IFile getFile(Object element) {
		// Only IFile elements map to a file; any other element type yields null.
		if (element instanceof IFile) {
			return (IFile)element;
		}
		return null;
	}
	/**
	 * Zeroes every count but keeps the enable flags, then recounts all matches. An unseen
	 * description gets a new disabled entry with count 1, so descriptions X, X, Y give X=2 and
	 * Y=1.
	 */
	public void computeCriteriaFilters()
	{
				Iterator iter=criteriaFilters.values().iterator();
				while(iter.hasNext())
				{
					FiltersElement elem=(FiltersElement)iter.next();
					elem.count=0;
				}
				Object[] MatchElementArr=getElements();
				for(int i=0;i<MatchElementArr.length;i++)
				{
					Match[] m=getMatches(MatchElementArr[i]);
					for(int j=0;j<m.length;j++)
					{
						String desc=((ClipperMatch)m[j]).Description;
						// A null description is looked up under the null key like any other.
						FiltersElement elem=(FiltersElement)criteriaFilters.get(desc);
						if(elem!=null)
							elem.count++;
						else
							criteriaFilters.put(desc,new FiltersElement(1,false));
					}
				}
				
	}
	/**
	 * Scans the matches of every element, not just one element, and keeps those whose TargetFile
	 * equals the file; the result argument is not used, and the HashSet leaves the order
	 * unspecified.
	 */
	public Match[] computeContainedMatches(AbstractTextSearchResult result,IFile file)
	{
			Object[] MatchElementArr=getElements();
			Set matchesFoundSet=new HashSet();
			for(int i=0;i<MatchElementArr.length;i++)
			{
				Match[] m=getMatches(MatchElementArr[i]);
				for(int j=0;j<m.length;j++)
				{
					if(((ClipperMatch)m[j]).TargetFile.equals(file))
						matchesFoundSet.add(m[j]);
				}
			}
		return (Match[])matchesFoundSet.toArray(new Match[matchesFoundSet.size()]);
	}
	public boolean isShownInEditor(Match match, IEditorPart editor)
	{
		// The editor input is resolved through the model; a null result means the editor shows
		// none of these matches.
		Object editorfile = RMWModel.getRMWModel().checkEditorInput(editor);
		if (editorfile != null)
			return ((ClipperMatch)match).TargetFile.equals(editorfile);
		else
			return false;
	}
	public Match[] computeContainedMatches(AbstractTextSearchResult result,IEditorPart editor)
	{
		// Same scan as the file variant, but the target comes from the editor input; a null input
		// gives an empty array.
		Object editorfile = RMWModel.getRMWModel().checkEditorInput(editor);
		Set matchesFoundSet=new HashSet();
		if (editorfile != null)
		{
			Object[] MatchElementArr=getElements();
			for(int i=0;i<MatchElementArr.length;i++)
			{
				Match[] m=getMatches(MatchElementArr[i]);
				for(int j=0;j<m.length;j++)
				{
					if(((ClipperMatch)m[j]).TargetFile.equals(editorfile))
					{
						matchesFoundSet.add(m[j]);
					}
				}
			}
		}
		return (Match[])matchesFoundSet.toArray(new Match[matchesFoundSet.size()]);
	}
	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.ISearchResult#getQuery()
	 */
	public ISearchQuery getQuery() {
		return fQuery;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.text.AbstractTextSearchResult#getFileMatchAdapter()
	 */
	public IFileMatchAdapter getFileMatchAdapter() {
		// Returning this makes the framework use getFile and the computeContainedMatches overloads
		// above.
		return this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.search.ui.text.AbstractTextSearchResult#getEditorMatchAdapter()
	 */
	public IEditorMatchAdapter getEditorMatchAdapter() {
		return this;
	}
	
	public int getMatchCount(Object element)
	{
		// The framework's count is the default for every caller except the one checked below.
		int count=super.getMatchCount(element);
		if(enableFilters)
			try
			{
				// Throw to obtain the call stack and find out who the caller is
				throw new LegacyException("check");
			}
			catch(Exception ex)
			{
				StackTraceElement[] stack=ex.getStackTrace();
				if(stack!=null && stack.length>1)
				{
					// Index 0 is this method itself, so index 1 is its direct caller.
					StackTraceElement caller=stack[1];
					if(caller.getMethodName().equalsIgnoreCase("gotoPreviousMatch"))
					{
						// Count only the matches of enabled filters
						Match[] matches=getMatches(element);
						// With 5 matches of which 3 have a description mapped to an enabled entry,
						// this caller gets 3 while all other callers get 5.
						int counter=0;
						for(int i=0;i<matches.length;i++)
						{
							FiltersElement elem=(FiltersElement)criteriaFilters.get(((ClipperMatch)matches[i]).Description);
							if(elem!=null && elem.enable==true)
								counter++;
						}
						return counter;
					}
				}
			}		
		return count;
	}
}
