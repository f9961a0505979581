/*
 * Handles clicks in the constructs table. A plain row selection shows that construct's description
 * and enables the condition pane. When the row differs from the last one handled, it also opens
 * the condition dialog on a new standalone ENTITY element. A check-box toggle is undone unless
 * bAllowConstructsEdit is set.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.eclipse.RMWEclipsePlugin;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class ClipperSearchPage$4 extends SelectionAdapter {
    final ClipperSearchPage clipperSearchPage;

    ClipperSearchPage$4(ClipperSearchPage clipperSearchpage) {
        this.clipperSearchPage = clipperSearchpage;
    }

    public void widgetSelected(SelectionEvent evt) {
        TableItem tableItem = (TableItem) evt.item;
        Table widget = (Table) evt.widget;
        String strTagStore = tableItem.getData().toString();
        String strTableItemSelected = tableItem.getText();
        // Read after SWT has already applied the toggle, so this is the new check state; the undo
        // further down sets its inverse, which restores the previous state.
        boolean bChecked = tableItem.getChecked();
        // In SWT, detail is 0 for a plain row selection and SWT.CHECK, which is non-zero, when the
        // event came from the row's check box.
        int checkSelected = evt.detail;
        if (checkSelected == 0) {
            clipperSearchPage.SetConstructsDescription(tableItem);
            clipperSearchPage.EnableConditionPane();
            // ConstrTableItemSelected remembers the last row handled, so selecting the same row
            // again leaves the open dialog as it is.
            if (tableItem != clipperSearchPage.ConstrTableItemSelected) {
                clipperSearchPage.ConstrTableItemSelected = tableItem;
                // Builds a separate document holding a CRITERION root with one ENTITY named by the
                // row's data. The dialog gets a node outside hcSearchDocument, so nothing is added
                // to the edited criterion here.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = null;
                Document mDoc = null;
                try {
                    db = dbf.newDocumentBuilder();
                    mDoc = db.newDocument();
                    Element criterionNode = mDoc.createElement("CRITERION");
                    mDoc.appendChild(criterionNode);
                    Element constructNode = mDoc.createElement("ENTITY");
                    constructNode.setAttribute("Name", tableItem.getData().toString());
                    criterionNode.appendChild(constructNode);
                    clipperSearchPage.DisplayConditionDialog(false, constructNode);
                } catch (ParserConfigurationException parserConfigurationException) {
                    // A parser configuration failure is logged, and the dialog is not shown for
                    // this row.
                    RMWEclipsePlugin.log("constructsListener failed:", parserConfigurationException);
                }
            }
        } else if (checkSelected != 0 && !clipperSearchPage.bAllowConstructsEdit) {
            // checking is not allowed: undo the check state change
            tableItem.setChecked(!bChecked);
        }
    }
}
