/*
 * Browser node for a single repository object in a project, whose children are one relation node
 * per distinct relation name. Children come from one of two sources. The first is nodes pushed in
 * through addChild by RepositoryBrowserEntityNode, which are returned once and then discarded.
 * Otherwise an XML query fetches the object's REFER, USE, GENERATE and PRODUCE relations. The
 * object ID must contain '#', since the query is built by splitting it there into type and ID.
 */
package com.garvero.eclipse.browser;

import com.garvero.cedarbridge.repository.RXPRecordFields;
import com.garvero.cedarbridge.repository.RXPRecordSet;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.cedarbridge.repository.RepositoryException;
import com.garvero.cedarbridge.repository.erd.ERDModel;
import com.garvero.cedarbridge.repository.erd.ERDRelation;

import java.util.ArrayList;
import java.util.TreeSet;

public class RepositoryBrowserObjectNode extends RepositoryBrowserAbstractObjectNode {
    String sProjectObjectID = null;

    public String getProjectObjectID() {
	return sProjectObjectID;
    }

    public RepositoryBrowserObjectNode(RepositoryBrowserContentProvider _cp,
	    String _objectID, String _sProjectObjectID) {
	super(_cp, _objectID);
	sProjectObjectID = _sProjectObjectID;
    }

    /**
     * Pending children: null means nothing was prebuilt, and an empty list means the node was
     * prebuilt with no children.
     */
    ArrayList chlds = null;

    public void addChild(IRepositoryBrowserNode node) {
	if (chlds == null) {
	    chlds = new ArrayList();
	}

	// Null is accepted only to allocate the list, which marks the node as prebuilt.
	if (node != null) {
	    chlds.add(node);
	}
    }

    public IRepositoryBrowserNode[] getChildren()
	    throws RepositoryBrowserException {
	ArrayList children = null;
	TreeSet relations = null;

	// See if we created it
	if (chlds != null) {
	    if (chlds.size() > 0) {
		IRepositoryBrowserNode[] ret = (IRepositoryBrowserNode[]) chlds
			.toArray(new IRepositoryBrowserNode[chlds.size()]);
		// Reset after the list is handed out, so the next call queries the repository instead.
		chlds = null;
		return ret;
	    } else {
		chlds = null;
		return null;
	    }
	}

	try {
	    Repository repository = contentProvider.getValidRepository();
	    ERDModel model = repository.getERDModel();
	    RXPRecordSet rs = repository.CreateRXPRecordSet();
	    try {
	    // For ID ENT#7 the type part is ENT and the id condition is 7. With no '#', sep is -1 and
	    // substring throws.
	    int sep = objectID.indexOf('#');
	    String query = new StringBuffer(
		    "<query name='Objects With Children'>").append("<object>")
		    .append("<objecttype>").append("<type name='")
		    .append(objectID.substring(0, sep)).append("'/>")
		    .append("</objecttype>").append("<cond>")
		    .append("<id in='").append(objectID.substring(sep + 1))
		    .append("'/>").append("</cond>").append("<related>")
		    .append("<reltype>").append("<or>")
		    .append("<relset flag='REFER'/>")
		    .append("<relset flag='USE'/>")
		    .append("<relset flag='GENERATE'/>")
		    .append("<relset flag='PRODUCE'/>").append("</or>")
		    .append("</reltype>").append("<fetchtype as='RelType'/>")
		    .append("</related>").append("</object>")
		    .append("</query>").toString();

	    rs.Execute(query);
	    while (!rs.EOF()) {
		RXPRecordFields flds = rs.getFields();

		ERDRelation rel = model.getRelation(flds.Item("RelType")
			.getValueAsString());
		if (relations == null) {
		    relations = new TreeSet();
		}

		String sRelName = rel.getName();
		// Deduplicates by relation name, so an object with several links of one relation shows a
		// single relation node.
		if (!relations.contains(sRelName)) {
		    relations.add(sRelName);
		    if (children == null)
			children = new ArrayList();

		    children.add(new RepositoryBrowserRelationNode(
			    contentProvider, objectID, rel, sProjectObjectID));
		}
		flds.Close();
		rs.MoveNext();
	    }
	    } finally {
		rs.Close();
	    }
	} catch (RepositoryException e) {
	    throw new RepositoryBrowserException(e);
	}

	return children != null && children.size() > 0 ? (IRepositoryBrowserNode[]) children
		.toArray(new IRepositoryBrowserNode[children.size()])
		: null;
    }

    public String getName() throws RepositoryBrowserException {
	return super.getName();
    }
}
