/*
 * Prunes an XML criterion tree against an HC model: dot-prefixed ATTR and REL predicates that no
 * relevant ancestor entity defines are removed, and COND nodes are collapsed. CollectPredecessors
 * gathers an entity's name and the names of its left-side inheritance ancestors.
 * CollectCommonPredecessors intersects those sets across a list of ENTITY nodes.
 * ValidatePredicates checks ATTR nodes against the caller's list and REL nodes against an
 * intersection it computes itself. The DOM is changed in place.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.cedarbridge.hypercode.HCAttr;
import com.garvero.cedarbridge.hypercode.HCEntity;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCModel;
import com.garvero.cedarbridge.hypercode.HCRelEnd;
import com.garvero.cedarbridge.hypercode.HCRelEndSide;
import com.garvero.cedarbridge.util.RCollection;

import java.util.ArrayList;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ClipperSearchUtils {
	/**
	 * The first entity seeds the list, and each later one keeps only the entries also in its own
	 * set. With A giving {A, Base} and B giving {B, Base}, the result is {Base}.
	 */
	public void CollectCommonPredecessors(NodeList xList,ArrayList commonPredecessors,HCModel hcModel)
	throws HCException
	{
		for(int i=0;i<xList.getLength();i++)
		{
			Node xEnt=xList.item(i);
			HCEntity hcEntity=hcModel.getEntity(xEnt.getAttributes().getNamedItem("Name").getNodeValue());
			if(i!=0)
			{
				// Collect this entity's predecessors
				ArrayList preds=new ArrayList();
				CollectPredecessors(hcEntity,preds);
				// Leave out only the common
				for(int j=commonPredecessors.size()-1;j>-1;j--)
				{
					if(!preds.contains(commonPredecessors.get(j)))
						commonPredecessors.remove(j);
				}
			}
			else
				CollectPredecessors(hcEntity,commonPredecessors);
		}
	}
	/**
	 * Adds the entity's own name, then recurses only through relation ends on the left side. The
	 * contains check stops revisits, so cycles end and names are not repeated.
	 */
	public void CollectPredecessors(HCEntity hcEntity,ArrayList preds)
	throws HCException
	{
		String strKey=hcEntity.getName();
		if(!preds.contains(strKey))
		{
			preds.add(strKey);	// Must check for circularity
			RCollection rcolInheritance = hcEntity.getInheritance();
			for(int i=0;i<rcolInheritance.Count();i++)
			{
				HCRelEnd rel=(HCRelEnd)rcolInheritance.Item(i);
				if( rel.getSide()==HCRelEndSide.HC_RES_LEFT)
					CollectPredecessors(rel.getSpouse().getEntity(),preds);
			}
		}
	}
	public void ValidatePredicates(Node xPred,ArrayList commonPreds,HCModel hcModel)
	throws TransformerException,HCException
	{
		if(xPred==null) return;
		boolean bFound=false;
		String strNodeName=xPred.getNodeName();
		if(strNodeName.equalsIgnoreCase("ATTR"))
		{
			String strNm=xPred.getAttributes().getNamedItem("Name").getNodeValue();
			if(strNm.charAt(0) !='.') return;	// Never touch global attributes
			strNm=strNm.substring(1);			// Drop the dot from the symbolic attr
			HCAttr attr=null;
			// The attribute survives if any listed entity defines it; entities whose lookup throws
			// HCException are skipped.
			for(int i=0;i<commonPreds.size();i++)
			{
				try
				{
					attr=hcModel.getEntity((String)commonPreds.get(i)).getAttr(strNm);
				}
				catch(HCException e) 
				{
					
					continue;
					
				}
				if(attr!=null) 
				{
					bFound=true;
					break;
				}
			}			
			if(!bFound)
				xPred.getParentNode().removeChild(xPred); // Weed out missing attributes
		}
		else if(strNodeName.equalsIgnoreCase("REL"))
		{
			String strNm=xPred.getAttributes().getNamedItem("Name").getNodeValue();
			if(strNm.charAt(0) !='.') return;	// Never touch global relations
			String strRelName=null;
			// Ex.REL {.Audit Log} .. ITEM{Audit Log}
			ArrayList preds=new ArrayList();
			// Try to find the parent partition - its predecessors are relevant
			Node xEnt=XPathAPI.selectSingleNode(xPred,"./ENTITY");
			// Climbs to the nearest REL or CRITERION ancestor, whose ENTITY children define the
			// relevant predecessors. If there is no such ancestor, preds stays empty and the REL
			// is removed.
			Node xPredEnts=xPred.getParentNode();
			while(xPredEnts!=null)
			{
				if(xPredEnts.getNodeName().equalsIgnoreCase("REL") ||
					xPredEnts.getNodeName().equalsIgnoreCase("CRITERION")) break;
				xPredEnts=xPredEnts.getParentNode();
			}
			
			if(xPredEnts!=null)
				CollectCommonPredecessors(XPathAPI.selectNodeList(xPredEnts,"./ENTITY"),preds,hcModel);

			strNm=strNm.substring(1);			// Drop the dot from the symbolic attr
			// Get the REL's spouse
			strRelName=hcModel.getEntity(xEnt.getAttributes().getNamedItem("Name").getNodeValue()).
					getRelEnd(strNm).getSpouse().getName();

			HCRelEnd re=null;
			for(int i=0;i<preds.size();i++)
			{
				try
				{
					re=hcModel.getEntity((String)preds.get(i)).getRelEnd(strRelName);
				}
				catch(HCException e)
				{
					continue;
				}
				if(re!=null)
				{
					bFound=true;
					break;
				}
			}			

			if(!bFound)
				xPred.getParentNode().removeChild(xPred); // Weed out non-existent relations
		}
		else if(strNodeName.equalsIgnoreCase("COND"))
		{
			// Validate all children
			Node xe=xPred.getFirstChild();
			Node xeNext;
			while(xe!=null)
			{
				xeNext=xe.getNextSibling();
				ValidatePredicates(xe,commonPreds,hcModel);
				xe=xeNext;
			}
			// Only Element children count, so text and whitespace nodes are ignored; the index of
			// the first element is recorded.
			int intChildrenLength = 0;
			int intFirstChildIndex = 0;
			boolean bFirstChild = false;
			NodeList nodeList = xPred.getChildNodes();
			for(int j=0;j<nodeList.getLength();j++)
			{
				if(nodeList.item(j) instanceof Element)
				{
					if(!bFirstChild)
					{
						bFirstChild = true;
						intFirstChildIndex = j;
					}
					intChildrenLength++;
				}
			}
			if(intChildrenLength==0)
			{
				// Remove Empty COND
				xPred.getParentNode().removeChild(xPred);
			}
			else if(intChildrenLength==1)
			{
				// COND with one child can be safely optimized away
				xPred.getParentNode().appendChild(xPred.getChildNodes().item(intFirstChildIndex));
				xPred.getParentNode().removeChild(xPred);				
			}
			else
			{
				// COND contains at least two children - keep it
			}
		}
	}
	
}
