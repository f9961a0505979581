/*
 * Handles the criterion panel's popup menu for the last clicked predicate, which is found by
 * evaluating clickedPredicate as an XPath against gCriterion. The item's data string chooses the
 * action. Edit and or/and both open the condition dialog and store the command in strCall, which
 * the condition confirm handler reads later to decide how to graft its new predicate. Delete
 * changes the DOM at once, refreshes the panel and marks the criterion modified.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.eclipse.RMWEclipsePlugin;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.MenuItem;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class ClipperSearchPage$3 extends SelectionAdapter {
    final ClipperSearchPage clipperSearchPage;

    ClipperSearchPage$3(ClipperSearchPage clipperSearchpage) {
        this.clipperSearchPage = clipperSearchpage;
    }

    public void widgetSelected(SelectionEvent evt) {
        MenuItem menuItem = (MenuItem) evt.widget;
        // Commands are keyed on the item's data string, not its label, so the comparisons below do
        // not depend on localized text.
        String strMenuSelected = menuItem.getData().toString();
        try {
            Node xPredicate = XPathAPI.selectSingleNode(clipperSearchPage.gCriterion, clipperSearchPage.clickedPredicate);
            if (strMenuSelected.equals("edit")) {
                clipperSearchPage.SelectCriterionItem(false);
                clipperSearchPage.constructsPane.setEnabled(false);
                clipperSearchPage.EnableConditionPane();
                clipperSearchPage.DisplayConditionDialog(true, xPredicate);
                // strCall is read when the condition dialog is confirmed; "edit" makes that
                // handler replace the clicked predicate.
                clipperSearchPage.strCall = strMenuSelected;
            } else if (strMenuSelected.equals("delete")) {
                // The parent is captured before removal because a removed node no longer reports a
                // parent.
                Node xParent = xPredicate.getParentNode();
                xParent.removeChild(xPredicate);
                // Counts only Element children, skipping text and whitespace nodes, and keeps the
                // last one found. For example, children [text, REL, text] give a count of 1 and
                // xElementChild set to REL.
                int intChildrenLength = 0;
                Node xElementChild = null;
                NodeList nLst = xParent.getChildNodes();
                if (nLst != null) {
                    int i = 0;
                    while (i < nLst.getLength()) {
                        if (nLst.item(i) instanceof Element) {
                            intChildrenLength++;
                            xElementChild = nLst.item(i);
                        }
                        i++;
                    }
                }
                // A COND left with a single element child is redundant. It is replaced in place by
                // a deep copy of its remaining element child.
                if (xParent.getNodeName().equalsIgnoreCase("COND") && intChildrenLength == 1) {
                    xParent.getParentNode().insertBefore(xElementChild.cloneNode(true), xParent);
                    xParent.getParentNode().removeChild(xParent);
                }
                clipperSearchPage.RefreshCriterionPanel();
                clipperSearchPage.toolBar.getItem(4).setEnabled(true);
                clipperSearchPage.critTreeContextMenu.getItem(4).setEnabled(true);
                clipperSearchPage.bModified = true;
            } else if (strMenuSelected.equals("or") || strMenuSelected.equals("and")) {
                Node xDisplay;
                // For a REL predicate the dialog is given its parent node; any other predicate,
                // such as ATTR or COND, is passed as it is.
                if (xPredicate.getNodeName().equalsIgnoreCase("REL")) {
                    xDisplay = xPredicate.getParentNode();
                } else {
                    xDisplay = xPredicate;
                }
                clipperSearchPage.SelectCriterionItem(false);
                clipperSearchPage.constructsPane.setEnabled(false);
                clipperSearchPage.EnableConditionPane();
                clipperSearchPage.DisplayConditionDialog(false, xDisplay);
                clipperSearchPage.strCall = strMenuSelected;
            }
        } catch (TransformerException transformerException) {
            // An XPath failure is only logged, and the chosen menu action does not run.
            RMWEclipsePlugin.log("criterionPopupListener failed with", transformerException);
        }
    }
}
