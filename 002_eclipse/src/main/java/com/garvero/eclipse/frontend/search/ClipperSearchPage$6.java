/*
 * Applies the constructs table's check marks to the current criterion: all ENTITY children of
 * gCriterion are removed, then one ENTITY is added for each checked row. It then recomputes
 * commonPredecessors from the new entities through ClipperSearchUtils and validates the
 * criterion's first predicate against them. Finally it refreshes the panel and marks the criterion
 * modified.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.eclipse.RMWEclipsePlugin;

import java.util.ArrayList;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableItem;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class ClipperSearchPage$6 extends SelectionAdapter {
    final ClipperSearchPage clipperSearchPage;

    ClipperSearchPage$6(ClipperSearchPage clipperSearchpage) {
        this.clipperSearchPage = clipperSearchpage;
    }

    public void widgetSelected(SelectionEvent evt) {
        NodeList xList = null;
        try {
            xList = XPathAPI.selectNodeList(clipperSearchPage.gCriterion, "./ENTITY");
        } catch (TransformerException transformerException) {
            RMWEclipsePlugin.log("btnConstructsListener failed:", transformerException);
        }
        // If the first XPath query fails, the handler stops before gCriterion is changed.
        if (xList == null)
            return;
        for (int i = xList.getLength() - 1; i > -1; i--)
            clipperSearchPage.gCriterion.removeChild(xList.item(i));
        // Rows are walked from last to first, and each ENTITY is inserted before the current first
        // child. The new entities therefore end up at the front in table order. For example,
        // checked rows 1 and 3 give ENTITY(row 1), ENTITY(row 3), followed by the existing
        // predicates.
        for (int i = clipperSearchPage.tblConstructs.getItemCount() - 1; i > -1; i--) {
            TableItem tableItem = clipperSearchPage.tblConstructs.getItem(i);
            if (tableItem.getChecked()) {
                Element xe = clipperSearchPage.hcSearchDocument.createElement("ENTITY");
                xe.setAttribute("Name", tableItem.getData().toString());
                clipperSearchPage.gCriterion.insertBefore(xe, clipperSearchPage.gCriterion.getFirstChild());
            }
        }
        try {
            ClipperSearchUtils csu = new ClipperSearchUtils();
            // A fresh list is assigned on every run, so predecessors from the previous check state
            // are dropped before collection refills it.
            clipperSearchPage.commonPredecessors = new ArrayList<>();
            // The entities are queried again here because the first list held the entities that
            // have just been removed.
            xList = XPathAPI.selectNodeList(clipperSearchPage.gCriterion, "./ENTITY");
            csu.CollectCommonPredecessors(xList, clipperSearchPage.commonPredecessors, clipperSearchPage.hcModel);
            // Picks the first direct COND, REL or ATTR child in document order; only that node is
            // passed to validation.
            Node xPred = XPathAPI.selectSingleNode(clipperSearchPage.gCriterion, "./COND|./REL|./ATTR");
            csu.ValidatePredicates(xPred, clipperSearchPage.commonPredecessors, clipperSearchPage.hcModel);
            clipperSearchPage.RefreshCriterionPanel();
            clipperSearchPage.DisableConditionPane();
            clipperSearchPage.toolBar.getItem(4).setEnabled(true);
            clipperSearchPage.critTreeContextMenu.getItem(4).setEnabled(true);
            // These steps run only if collection and validation threw nothing; the ENTITY changes
            // to gCriterion above have already been made either way.
            clipperSearchPage.bModified = true;
        } catch (TransformerException transformerException) {
            RMWEclipsePlugin.log("btnConstructsListener failed:", transformerException);
        } catch (HCException hcexception) {
            RMWEclipsePlugin.log("btnConstructsListener failed:", hcexception);
        }
    }
}
