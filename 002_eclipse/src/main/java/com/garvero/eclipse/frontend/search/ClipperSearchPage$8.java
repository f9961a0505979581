/*
 * Builds a new predicate element from the condition editor and inserts it into gCriterion
 * according to strCall, which the popup menu or the caller sets beforehand. Relation mode (combo
 * index 1) produces a REL with Name, Op and one ENTITY target. Attribute mode produces an ATTR
 * with an Op and, for non-Boolean types, ITEM value children. The target node is found by
 * evaluating clickedPredicate as an XPath, or is gCriterion itself when that path is empty. After
 * the insert, the criterion is marked modified and the panel is refreshed.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.eclipse.RMWEclipsePlugin;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableItem;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class ClipperSearchPage$8 extends SelectionAdapter {
    final ClipperSearchPage clipperSearchPage;

    ClipperSearchPage$8(ClipperSearchPage clipperSearchpage) {
        this.clipperSearchPage = clipperSearchpage;
    }

    public void widgetSelected(SelectionEvent evt) {
        String strOperation;
        Element xNewPredicate = null;
        String strRelName = "";
        String strAttrName = "";
        if (clipperSearchPage.cmbCondition.getSelectionIndex() == 1) {

            // getSelection()[0] requires a selected row in the relation table.
            TableItem selectedItem = clipperSearchPage.tblConditionRels.getSelection()[0];
            xNewPredicate = clipperSearchPage.hcSearchDocument.createElement("REL");
            strRelName = selectedItem.getData("name").toString();
            // A name that starts with a dot keeps the dot and loses everything up to and including
            // the first colon; for example, ".a:b" becomes ".b".
            if (strRelName.startsWith("."))
                strRelName = new StringBuffer(".").append(strRelName.substring(strRelName.indexOf(":") + 1)).toString();
            xNewPredicate.setAttribute("Name", strRelName);
            // The negation checkbox chooses Op "hasno" when checked and "has" when clear.
            xNewPredicate.setAttribute("Op", clipperSearchPage.btnConditionNegation.getSelection() ? "hasno" : "has");
            Element xEnt = clipperSearchPage.hcSearchDocument.createElement("ENTITY");
            // A row whose type data is "Table" takes its target name from the selected row of
            // tblEntityType; any other row uses its own spouseName data.
            if (selectedItem.getData("type").toString().equals("Table")) {

                xEnt.setAttribute("Name", clipperSearchPage.tblEntityType.getSelection()[0].getData().toString());
            } else {

                xEnt.setAttribute("Name", selectedItem.getData("spouseName").toString());
            }
            xNewPredicate.appendChild(xEnt);
        } else {
            TableItem selectedItem = clipperSearchPage.tblConditionAttrs.getSelection()[0];
            xNewPredicate = clipperSearchPage.hcSearchDocument.createElement("ATTR");
            strAttrName = selectedItem.getData("name").toString();
            xNewPredicate.setAttribute("Name", strAttrName);
            // Boolean attributes store the Yes/No choice directly as Op "true" or "false" and get
            // no ITEM children.
            if (selectedItem.getData("type").toString().equals("Boolean")) {

                if (clipperSearchPage.btnCondAttrYes.getSelection()) {
                    xNewPredicate.setAttribute("Op", "true");
                } else {
                    xNewPredicate.setAttribute("Op", "false");
                }
            } else {
                strOperation = clipperSearchPage.cmbOperations.getItem(clipperSearchPage.cmbOperations.getSelectionIndex());
                xNewPredicate.setAttribute("Op", strOperation);
                // The comparison operators <, <=, > and >= take the whole text as a single ITEM
                // value, with no splitting by line.
                if (strOperation.equals("<") || strOperation.equals("<=") || strOperation.equals(">") || strOperation.equals(">=")) {

                    Element xValue = clipperSearchPage.hcSearchDocument.createElement("ITEM");
                    xValue.setAttribute("Value", clipperSearchPage.textOperations.getText());
                    xNewPredicate.appendChild(xValue);
                } else {
                    // Splitting on \r?\n accepts both LF and CRLF breaks; for example,
                    // "red\r\nblue" gives the ITEMs red and blue. String.split drops trailing
                    // empty strings, but an empty text still yields one ITEM with an empty Value.
                    String[] strValues = clipperSearchPage.textOperations.getText().split("\r?\n");
                    for (int i = 0; i < strValues.length; i++) {

                        Element xValue = clipperSearchPage.hcSearchDocument.createElement("ITEM");
                        xValue.setAttribute("Value", strValues[i]);
                        xNewPredicate.appendChild(xValue);
                    }
                }
            }
        }
        Node xPredicate = null;
        try {
            if (clipperSearchPage.clickedPredicate.equals("")) {
                xPredicate = clipperSearchPage.gCriterion;
            } else {
                xPredicate = XPathAPI.selectSingleNode(clipperSearchPage.gCriterion, clipperSearchPage.clickedPredicate);
            }
        } catch (TransformerException transformerException) {
            RMWEclipsePlugin.log("ClipperSearchPage failed in btnConditionListener: ", transformerException);
        }
        // "Empty" appends the new predicate as the last child of the target node.
        if (clipperSearchPage.strCall.equals("Empty")) {
            xPredicate.appendChild(xNewPredicate);
        } else if (clipperSearchPage.strCall.equals("edit")) {

            if (xNewPredicate != xPredicate) {
                // Inserting before and then removing puts the new predicate in the old one's
                // position among its siblings.
                xPredicate.getParentNode().insertBefore(xNewPredicate, xPredicate);
                xPredicate.getParentNode().removeChild(xPredicate);
            }
        } else if (clipperSearchPage.strCall.equals("or") || clipperSearchPage.strCall.equals("and")) {

            // For or/and there are three outcomes. If the target is a COND of the same Type, the
            // new predicate is appended inside it. If the target sits in a COND of the same Type,
            // the new predicate goes right after it. Otherwise the target is wrapped in a new
            // COND.
            Node xParent = xPredicate.getParentNode();
            boolean bCommonCase = false;
            if (xPredicate.getNodeName().equalsIgnoreCase("COND")) {

                // Type is compared with strCall ignoring case, so a stored "OR" still matches
                // "or".
                if (xPredicate.getAttributes().getNamedItem("Type").getNodeValue().equalsIgnoreCase(clipperSearchPage.strCall)) {

                    xPredicate.appendChild(xNewPredicate);
                } else {
                    bCommonCase = true;
                }
            } else if (xParent.getNodeName().equalsIgnoreCase("COND")) {

                if (xParent.getAttributes().getNamedItem("Type").getNodeValue().equalsIgnoreCase(clipperSearchPage.strCall)) {

                    // appendChild covers the case where the target is the last child; otherwise
                    // the new predicate is inserted directly after the target.
                    if (xPredicate.getNextSibling() == null) {
                        xParent.appendChild(xNewPredicate);
                    } else {
                        xParent.insertBefore(xNewPredicate, xPredicate.getNextSibling());
                    }
                } else {
                    bCommonCase = true;
                }
            } else {
                bCommonCase = true;
            }
            if (bCommonCase) {

                // Example: an ATTR a under CRITERION with strCall "or" becomes COND Type="or"
                // holding a and then the new predicate, in a's former position. The COND is
                // inserted before a is removed so that this position is kept.
                Element xCond = clipperSearchPage.hcSearchDocument.createElement("COND");
                xCond.setAttribute("Type", clipperSearchPage.strCall);
                xParent.insertBefore(xCond, xPredicate);
                xParent.removeChild(xPredicate);
                xCond.appendChild(xPredicate);
                xCond.appendChild(xNewPredicate);
            }
        }
        // Like the other editing handlers, this enables item 4 of both the toolbar and the context
        // menu and sets bModified before refreshing.
        clipperSearchPage.toolBar.getItem(4).setEnabled(true);
        clipperSearchPage.critTreeContextMenu.getItem(4).setEnabled(true);
        clipperSearchPage.bModified = true;
        clipperSearchPage.RefreshCriterionPanel();
    }
}
