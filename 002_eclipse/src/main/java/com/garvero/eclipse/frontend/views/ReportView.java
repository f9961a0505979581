/*
 * A workbench view that shows a report from a ReportGenerator either as an SWT table or as HTML in
 * an embedded browser, with a stack layout choosing which one is on top. showReport stores the
 * model, resets the shown columns from the static ReportGenerator.columns list, has the model
 * rebuild for those columns and then redraws the view. The view menu offers a column dialog that
 * picks and reorders columns and writes its result back to both the checkedColumns field and the
 * static list. It also offers a layout radio submenu and a Save As action. Save As writes HTML or
 * CSV directly, or writes HTML and then drives Word or Excel through Windows OLE automation to
 * convert it to .doc, .rtf, .xls or formatted .txt. createPartControl must run before showReport,
 * because the widgets and actions are built there.
 */
package com.garvero.eclipse.frontend.views;

import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.util.RMWMessages;
import com.garvero.eclipse.frontend.util.ReportField;
import com.garvero.eclipse.frontend.util.ReportGenerator;
import com.garvero.eclipse.frontend.util.ReportRecord;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleClientSite;
import org.eclipse.swt.ole.win32.OleFrame;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.dialogs.SelectionDialog;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.part.ViewPart;

public class ReportView extends ViewPart {

	public static final String ID = "com.garvero.eclipse.frontend.views.ReportView";

	/**
	 * Word SaveAs format codes; saveToWord picks one by the target file's extension and passes it
	 * as the second SaveAs argument.
	 */
	private static final int wdFormatDocument = 0;
	private static final int wdFormatRTF = 6;

	/**
	 * Passed to Word's Quit so Word closes without asking to save the open document.
	 */
	private static final int wdDoNotSaveChanges = 0;

	/**
	 * Excel file format code passed to SaveAs in saveToExcel.
	 */
	private static final int xlExcel9795 = 43;
	/**
	 * Horizontal alignment value that saveToText compares each cell against to find right-aligned
	 * cells.
	 */
	private static final int xlRight     = -4152;
	/**
	 * Excel file format code passed to SaveAs in saveToText, where the text output is written.
	 */
	private static final int xlTextPrinter = 36;

	private static final int xlDoNotSaveChanges = 2;

	/**
	 * vbCrLf ends the CSS rule inserted in saveToExcel; vbTab is appended to right-aligned cell
	 * values in saveToText.
	 */
	private static final String vbCrLf = "\r\n";
	private static final String vbTab  = "\t" ;

	/**
	 * Static, so each new ReportView overwrites it from its constructor; refreshView hands it to
	 * any model that has no template of its own. It stays empty if the template lookup fails.
	 */
	private static String sXSLTemplate = "";

	/**
	 * Keys for layoutMode; they decide which of the two stacked controls is on top and how
	 * refreshView renders.
	 */
	private static final String TABLE   = "table";
	private static final String BROWSER = "browser";

	private static final String[] filterElements = {"1","2"};

	/**
	 * Parent of both stacked controls; the save methods also create their temporary OleFrame under
	 * it and take the error dialog's shell from it.
	 */
	private Composite parent;
	StackLayout stack;
	Browser browser;
	TableViewer tableViewer;
	/**
	 * Filesystem path of the bundled template as a URL path, before conversion to an OS path.
	 */
	private String base;

	/**
	 * Starts as TABLE, but the constructor sets BROWSER, so a new view opens in browser mode.
	 */
	String layoutMode = TABLE;
	private IMenuManager layoutSubMenu = null;

	Action tableAction;

	Action browserAction;
	private Action filtersAction;

	private Action saveAsAction;
	/**
	 * Ordered names of the columns on show. showReport fills it from ReportGenerator.columns and
	 * the column dialog replaces it. It is passed to the model on refresh, gives the table headers
	 * and cell order, and is the dialog's initial selection.
	 */
	Vector<String> checkedColumns = new Vector<String>();

	private ViewerSorter sorter;

	/**
	 * Null until showReport receives a report; the actions either return or skip rendering while
	 * it is null.
	 */
	ReportGenerator reportModel;


	/**
	 * The template path is resolved before any report arrives, so refreshView can hand it to a
	 * model that has none.
	 */
	public ReportView() {
		setXSLTemplate();
		layoutMode = BROWSER;
	}


	/**
	 * Both the table and the browser are children of the same parent, and only stack.topControl is
	 * shown. The actions are created after both widgets exist, because their handlers use them,
	 * and they read layoutMode to set the initial radio state.
	 */
	public void createPartControl(Composite parent) {
		this.parent = parent;

		stack = new StackLayout();
		parent.setLayout(stack);
		parent.setLayoutData(new GridData(GridData.FILL_BOTH));

		tableViewer = new TableViewer(parent, SWT.FULL_SELECTION | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		tableViewer.getTable().setHeaderVisible(true);
		tableViewer.getTable().setLinesVisible(true);

		browser = new Browser(parent, SWT.NONE);
		createMenuActions();
		if (layoutMode.equals(TABLE)) {
			stack.topControl = tableViewer.getControl();
			tableViewer.getControl().setVisible(true);
		} else if (layoutMode.equals(BROWSER)) {
			stack.topControl = browser;
			browser.setVisible(true);
		}

	}


	/**
	 * The column dialog is built once here and reused by every run of the filter action, so its
	 * initial selection stays bound to the checkedColumns vector.
	 */
	private void createMenuActions() {
		IStructuredContentProvider contentProvider = new BaseWorkbenchContentProvider() {
			public Object[] getElements(Object inputElement) {
				// A null input yields null elements; okPressed checks for null and then sets no
				// result.
				if(inputElement == null) return null;
				return ((Vector)inputElement).toArray();
			}
		};
		// Null shell and null input: the input is supplied by setInput just before each open.
		final SelectAndOrderDialog dialog = new SelectAndOrderDialog(this, null,null,contentProvider, new LabelProvider(), RMWMessages.getString("SelectAndOrderDialog.message")); //$NON-NLS-1$
		dialog.setInitialElementSelections(checkedColumns);

		dialog.setTitle(RMWMessages.getString("SelectAndOrderDialog.title")); //$NON-NLS-1$
		filtersAction = new Action(RMWEclipsePlugin
				.getResourceString("RepositoryView_makeActions_fFiltersAction_Text")) {//$NON-NLS-1$
			public void run() {
				// Without a report there are no columns to choose from, so the action does
				// nothing.
				if(reportModel == null) return;
				// The dialog's Up, Down and Remove edit the vector they are given in place, so a
				// copy of the static column list is passed. Cancelling therefore leaves the shared
				// list untouched.
				Vector columnsCopy = new Vector();
				columnsCopy.addAll(ReportGenerator.columns);
				dialog.setInput(columnsCopy);
				// Columns the model reports as empty are shown grayed in the check list.
				if(!ReportGenerator.columns.isEmpty()) {
					dialog.setGrayedElements(reportModel.getEmptyColumns());
				}
				dialog.open();

				// Cancel or closing the dialog keeps the current columns and view.
				if(dialog.getReturnCode()!=Window.OK) return;
					if(dialog.getResult()==null) return;
					// The result holds the checked names in the copy's current order, as built by
					// okPressed.
					List result = Arrays.asList(dialog.getResult());

					// Vector.equals compares elements in order, so a reorder alone also triggers a
					// refresh. For example, checked [A, B] against a result of [B, A] differs, and
					// the view is rebuilt. If neither the checked list nor the column list
					// changed, nothing is redrawn.
					if (!checkedColumns.equals(result) || !ReportGenerator.columns.equals(columnsCopy)) {
						checkedColumns.clear();
						checkedColumns.addAll(result);
						// Writes the edited order and removals back into the static list, which is
						// shared through the ReportGenerator class.
						ReportGenerator.columns.clear();
						ReportGenerator.columns.addAll(columnsCopy);
						// The model must be rebuilt for the new columns before refreshView renders
						// it.
						refreshModel();
						refreshView();
					}
			}
		};
		filtersAction.setDisabledImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("filter_ps.gif"));  //$NON-NLS-1$
		filtersAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("filter_ps.gif"));  //$NON-NLS-1$

		layoutSubMenu = new MenuManager(RMWMessages.getString("LayoutActionGroup.label")); //$NON-NLS-1$


		// Radio actions in a group also run when they become unchecked, so the isChecked test
		// makes only the newly chosen layout act.
		tableAction = new Action(RMWMessages.getString("ActionGroup.tableAction.label"), IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
			public void run() {
				if (tableAction.isChecked()) {
					layoutMode = TABLE;
					browser.setVisible(false);
					stack.topControl = tableViewer.getControl();
					tableViewer.getControl().setVisible(true);
					// The table is rebuilt from the model's records; the HTML is not regenerated
					// for this layout.
					if (reportModel != null) {
						clearTable();
						createColumns();
						populateTable();
					}
				}
			}
		};
		tableAction.setImageDescriptor(RMWEclipsePlugin.getDefault()
				.getImageDescriptor("HiperView"+File.separator+"Table.gif")); //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$
		tableAction.setChecked(layoutMode.equals(TABLE));
		layoutSubMenu.add(tableAction);


		browserAction = new Action(RMWMessages.getString("ActionGroup.browserAction.label"), IAction.AS_RADIO_BUTTON) { //$NON-NLS-1$
			public void run() {
				if (browserAction.isChecked()) {
					layoutMode = BROWSER;
					tableViewer.getControl().setVisible(false);
					stack.topControl = browser;
					browser.setVisible(true);
					if (reportModel != null) {
						// Browser mode regenerates the HTML each time it is chosen; a null result
						// shows an empty page.
						String reportHTML = reportModel.toHTML();
						browser.setText(reportHTML == null ? "" : reportHTML); //$NON-NLS-1$
					}
				}
			}
		};
		browserAction.setImageDescriptor(RMWEclipsePlugin.getDefault()
				.getImageDescriptor("browser.gif")); //$NON-NLS-1$
		browserAction.setChecked(layoutMode.equals(BROWSER));
		layoutSubMenu.add(browserAction);

		// Fetched once, while the view site exists, and captured by the Save As handler.
		final Shell shell = this.getViewSite().getShell();

		saveAsAction = new Action(RMWMessages.getString("ActionGroup.saveAsAction.label"))  { //$NON-NLS-1$
			public void run() {
				FileDialog fileDialog = new FileDialog(shell, SWT.SAVE);
				// Filter extensions and filter names are paired by array index, so both arrays
				// must stay in the same order.
				String[] extensions = new String[] { "*.htm;*.html", "*.xls", "*.doc", "*.rtf", "*.txt", "*.csv" };				String[] filterNames = new String[] { "Web Page (*.htm;*.html)", "Excel Workbook (*.xls)", "Word Document (*.doc)","Rich Text Format (*.rtf)","Text File (*.txt)","CSV (Comma delimited) (*.csv)" };

				fileDialog.setFilterExtensions(extensions);
				fileDialog.setFilterNames(filterNames);

				// The report title, with double quotes removed, is offered as the file name; for
				// example, the title Sales "Q1" becomes Sales Q1.
				if(reportModel!=null) {
					String title = reportModel.getTitle();
					if(title!=null && !title.equals("")) //$NON-NLS-1$
						fileDialog.setFileName(title.replaceAll("\"","")); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// Null when the user cancels the file dialog, and then nothing is saved.
				String result = fileDialog.open();

				if(result != null) {
					File file = new File(result);
					if(file.exists()) {
						int overwrite;
						// Button indexes are 0 Yes, 1 No and 2 Cancel, with Yes as the default
						// button.
						String[] buttons = new String[] {
								IDialogConstants.YES_LABEL,
								IDialogConstants.NO_LABEL,
								IDialogConstants.CANCEL_LABEL };

						String question = RMWMessages.getFormattedString(RMWMessages.getString("SaveAsDialog.overwriteQuestion"), new String[] {result}); //$NON-NLS-1$
						MessageDialog d =
							new MessageDialog(
								shell,
								RMWMessages.getString("SaveAsDialog.Question"), //$NON-NLS-1$
								null,
								question,
								MessageDialog.QUESTION,
								buttons,
								0);

								overwrite = d.open();
								// Only Yes (0) goes on to save. No, Cancel and any other return
								// code, such as the one from closing the dialog, fall to default
								// and return.
								switch(overwrite) {
								case 0:
									break;
								case 1:
								default:
									return;
								}

					}

					IPath path = new Path(result);

					// Extensions are compared in lowercase only. Any other extension, or none,
					// writes nothing.
					if(path.getFileExtension() == null) return;
					if(path.getFileExtension().equals("html") || path.getFileExtension().equals("htm")) {  //$NON-NLS-1$  //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
						saveToHTML(file);

					} else if(path.getFileExtension().equals("rtf") || path.getFileExtension().equals("doc")) { //$NON-NLS-1$  //$NON-NLS-2$   //$NON-NLS-3$  //$NON-NLS-4$
						// Both .rtf and .doc go to saveToWord, which picks the Word format from
						// the extension.
						saveToWord(file);

					} else if(path.getFileExtension().equals("xls")) { //$NON-NLS-1$
						saveToExcel(file);

					} else if(path.getFileExtension().equals("txt")) { //$NON-NLS-1$
						saveToText(file);

					} else if(path.getFileExtension().equals("csv")) { //$NON-NLS-1$
						saveToCSV(file);
					}
				}
			}
		};
		saveAsAction.setImageDescriptor(RMWEclipsePlugin.getDefault().getImageDescriptor("SaveAsEnabled.gif"));  //$NON-NLS-1$

		createMenu();
	}


	/**
	 * Writes the model's report HTML to the file unchanged, or an empty file when no report is
	 * shown. After the close in the try block, the second close in closeQuietly has no effect.
	 */
	final void saveToHTML(File file) {
		FileWriter fw = null;

		try {
			fw = new FileWriter(file);
			String fileContent = ""; //$NON-NLS-1$
			if(reportModel!=null) {
				fileContent = reportModel.getReportHTML();
			}
			fw.write(fileContent);
			fw.close();
		} catch (IOException e) {
			reportSaveError(e);
		} finally {
			closeQuietly(fw);
		}

	}

	/**
	 * Writes the report HTML into the target file itself, then has Word open that file and save it
	 * over itself in Word's own format. If the HTML cannot be written, the method returns before
	 * Word is started.
	 */
	final void saveToWord(File file) {
		FileWriter fw = null;

		try {
			fw = new FileWriter(file);
			String fileContent = ""; //$NON-NLS-1$
			if(reportModel!=null) {
				fileContent = reportModel.getReportHTML();
			}
			fw.write(fileContent);
			fw.close();
		} catch (IOException e) {
			reportSaveError(e);
			return;
		} finally {
			closeQuietly(fw);
		}

		OleAutomation appWord = null;
		OleFrame frame = null;
		Variant result;
		try {
			// The OleFrame hosts a client site that starts Word by its ProgID; the frame is
			// disposed in the finally block.
			frame = new OleFrame(parent, SWT.NONE);
			OleClientSite clientSite = new OleClientSite(frame, SWT.NONE, "Word.Application"); //$NON-NLS-1$

			appWord = new OleAutomation(clientSite); 

			// Word's Documents collection is fetched, and its Open method loads the HTML file and
			// returns the opened document.
			int[] applicationID = appWord.getIDsOfNames(new String[] {"Documents"}); //$NON-NLS-1$
			Variant rVariant = appWord.getProperty(applicationID[0]);
			OleAutomation application = rVariant.getAutomation();

			int[] openID = application.getIDsOfNames(new String[] {"Open"}); //$NON-NLS-1$
			Variant[] rgvarg = new Variant[1];
			rgvarg[0] = new Variant(file.getAbsolutePath());
			result = application.invoke(openID[0], rgvarg);

			OleAutomation activeDocument = result.getAutomation();

			int[] saveAsID = activeDocument.getIDsOfNames(new String[] {"SaveAs"}); //$NON-NLS-1$
			// SaveAs takes the path and a format code; here both point at the same file, which
			// replaces the HTML with the converted document.
			rgvarg = new Variant[2];

			rgvarg[0] = new Variant(file.getAbsolutePath());

			String ext = new Path(file.getAbsolutePath()).getFileExtension();
			// Only the extensions routed here by Save As reach this point; doc maps to
			// wdFormatDocument and rtf to wdFormatRTF.
			if(ext.equals("doc")) { //$NON-NLS-1$
				rgvarg[1] = new Variant(wdFormatDocument);  
			} else if(ext.equalsIgnoreCase("rtf")) { //$NON-NLS-1$
				rgvarg[1] = new Variant(wdFormatRTF);
			} 

			activeDocument.invoke(saveAsID[0], rgvarg);

			int[] savedID = activeDocument.getIDsOfNames(new String[] {"Saved"}); //$NON-NLS-1$
			// wait until Word reports the document as saved
			while (!activeDocument.getProperty(savedID[0]).getBoolean()) {
				Thread.yield();
			}

			int[] closeID = activeDocument.getIDsOfNames(new String[] {"Close"}); //$NON-NLS-1$
			// Close is sent without waiting for a reply, since the save has already been
			// confirmed.
			activeDocument.invokeNoReply(closeID[0]);

		} catch (Exception e) {		
			reportSaveError(e);
		} finally {
			// Runs even when a step above threw, so Word is told to quit without saving and does
			// not stay running. The automation object and the frame are then disposed.
			if (appWord != null) {
				int[] closeID;
				closeID = appWord.getIDsOfNames(new String[]{"Quit"}); //$NON-NLS-1$
				Variant[] rgvarg = new Variant[1];
				rgvarg[0] = new Variant(wdDoNotSaveChanges);
				appWord.invoke(closeID[0], rgvarg);				
			}
			if (appWord != null) appWord.dispose();
			if (frame != null) frame.dispose();

		}
	}

	/**
	 * Any existing file is renamed to the target path plus .html, for example report.xls becomes
	 * report.xls.html. The adjusted HTML is written there, Excel opens it and saves it as a
	 * workbook at the original path, and the temporary file is then deleted. If the target did not
	 * exist, renameTo just fails and FileWriter creates the temporary file.
	 */
	final void saveToExcel(File file) {
		File tempFile = new File(file.getAbsolutePath() + ".html"); //$NON-NLS-1$
		file.renameTo(tempFile);

		FileWriter fw = null;
		try {
			fw = new FileWriter(tempFile);
			String fileContent = ""; //$NON-NLS-1$
			if(reportModel!=null) {
				fileContent = reportModel.getReportHTML();
				// Adds the Office and Excel namespaces to the html tag. replaceAll matches only
				// the exact lowercase tag text shown.
				fileContent = fileContent.replaceAll("<html>","<html xmlns:o=\"urn:schemas-microsoft-com:office:office\" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">") ;  //$NON-NLS-1$  //$NON-NLS-2$
				// Adds the Excel CSS rule mso-data-placement:same-cell, so that a br inside a cell
				// keeps its text in that cell instead of starting new rows.
				fileContent = fileContent.replaceAll("<style type=\"text/css\">","<style type=\"text/css\">br {mso-data-placement:same-cell}"+vbCrLf ) ;  //$NON-NLS-1$  //$NON-NLS-2$
				// Horizontal rules become two line breaks in the Excel output.
				fileContent = fileContent.replaceAll("<hr/>","<br/><br/>");  //$NON-NLS-1$  //$NON-NLS-2$
			}
			fw.write(fileContent);
			fw.close();
		} catch (IOException e) {
			reportSaveError(e);
			return;
		} finally {
			closeQuietly(fw);
		}

		OleAutomation appExcel = null;
		OleFrame frame = null;
		Variant result;
		try {
			frame = new OleFrame(parent, SWT.NONE);
			OleClientSite clientSite = new OleClientSite(frame, SWT.NONE, "Excel.Application"); //$NON-NLS-1$
			appExcel = new OleAutomation(clientSite);
			int[] dispIDMember = appExcel.getIDsOfNames(new String[] { "Workbooks" }); //$NON-NLS-1$
			Variant rVariant = appExcel.getProperty(dispIDMember[0]);
			OleAutomation excelWorkbooks = rVariant.getAutomation();

			int[] openID = excelWorkbooks.getIDsOfNames(new String[] { "Open" }); //$NON-NLS-1$
			// Workbooks.Open arguments by position: file name, UpdateLinks 0, ReadOnly false.
			Variant[] rgvarg = new Variant[3];

			rgvarg[0] = new Variant(tempFile.getAbsolutePath());
			rgvarg[1] = new Variant(0);
			rgvarg[2] = new Variant(false);

			result = excelWorkbooks.invoke(openID[0], rgvarg);
			OleAutomation workBook = result.getAutomation();

			// Turns off the workbook's KeepChangeHistory before it is saved.
			int[] propertyID = workBook.getIDsOfNames(new String[] { "KeepChangeHistory" }); //$NON-NLS-1$
			Variant rgvarg1 = new Variant(false);
			workBook.setProperty(propertyID[0], rgvarg1);

			int[] saveAsID = workBook.getIDsOfNames(new String[] { "SaveAs" }); //$NON-NLS-1$
			rgvarg = new Variant[2];

			rgvarg[0] = new Variant(file.getAbsolutePath());
			rgvarg[1] = new Variant(xlExcel9795);
			result = workBook.invoke(saveAsID[0], rgvarg);

			int[] closeID = workBook.getIDsOfNames(new String[] { "Close" }); //$NON-NLS-1$
			// Close is sent without waiting for a reply.
			workBook.invokeNoReply(closeID[0]);

			// Reached only when every automation step succeeded; after an exception the temporary
			// .html file remains.
			tempFile.delete();
		} catch (Exception e) {
			reportSaveError(e);
		} finally {
			// Quit takes no arguments here; it runs even after a failure so Excel is not left
			// running.
			if (appExcel != null) {
				int[] closeID = appExcel.getIDsOfNames(new String[] {"Quit"}); //$NON-NLS-1$
				appExcel.invoke(closeID[0]);
			}				
			if (appExcel != null) appExcel.dispose();
			if (frame != null) frame.dispose();
		}
	}

	/**
	 * Writes the report HTML to the target path plus .tmp, opens it in Excel and adjusts the first
	 * sheet. It widens each column, marks right-aligned cells, pads the first row's first cell to
	 * centre it and pads the last row's first cell to push it right. It then saves the result as
	 * text at the original path.
	 */
	final void saveToText(File file) {

		File tempFile = new File(file.getAbsolutePath() + ".tmp");  //$NON-NLS-1$
		file.renameTo(tempFile);

		FileWriter fw = null;
		try {
			fw = new FileWriter(tempFile);
			String fileContent = ""; //$NON-NLS-1$
			if(reportModel!=null) {
				fileContent = reportModel.getReportHTML();
			}
			fw.write(fileContent);
			fw.close();
		} catch (IOException e) {
			reportSaveError(e);
			return;
		} finally {
			closeQuietly(fw);
		}

		OleAutomation appExcel = null;
		OleFrame frame = null;
		Variant result;
		try {
			String[] aItem = new String[] {"Item"}; //$NON-NLS-1$
			String[] aCount = new String[] {"Count"}; //$NON-NLS-1$
			String[] ss = new String[] {"Count", "Item"}; //$NON-NLS-1$  //$NON-NLS-2$
			String[] aWidth = new String[] {"Width"}; //$NON-NLS-1$
			frame = new OleFrame(parent, SWT.NONE);
			OleClientSite clientSite = new OleClientSite(frame, SWT.NONE, "Excel.Application"); //$NON-NLS-1$
			appExcel = new OleAutomation(clientSite);
			int[] dispIDMember = appExcel.getIDsOfNames(new String[] { "Workbooks" }); //$NON-NLS-1$
			Variant rVariant = appExcel.getProperty(dispIDMember[0]);
			OleAutomation excelWorkbooks = rVariant.getAutomation();

			int[] openID = excelWorkbooks.getIDsOfNames(new String[] { "Open" }); //$NON-NLS-1$
			Variant[] rgvarg = new Variant[3];

			rgvarg[0] = new Variant(tempFile.getAbsolutePath());
			rgvarg[1] = new Variant(0);
			rgvarg[2] = new Variant(false);

			result = excelWorkbooks.invoke(openID[0], rgvarg);
			OleAutomation workBook = result.getAutomation();

			int[] worksheetsId = workBook.getIDsOfNames(new String[]{"Worksheets"}); //$NON-NLS-1$
			result = workBook.getProperty(worksheetsId[0]);
			OleAutomation worksheets = result.getAutomation();

			int[] itemId = worksheets.getIDsOfNames(aItem);
			// Item(1) is the first worksheet, because Excel collections start at index 1.
			result = worksheets.getProperty(itemId[0], new Variant[] { new Variant(1) });
			OleAutomation sheet = result.getAutomation();

			int[] usedRangeId = sheet.getIDsOfNames(new String[]{"UsedRange"}); //$NON-NLS-1$
			result = sheet.getProperty(usedRangeId[0]);
			OleAutomation uRange = result.getAutomation();

			int[] autoFitId = uRange.getIDsOfNames(new String[]{"AutoFit"}); //$NON-NLS-1$
			// AutoFit sizes the columns to their content before each one is widened below.
			uRange.invoke(autoFitId[0]);

			int[] columnsId = uRange.getIDsOfNames(new String[]{"Columns"}); //$NON-NLS-1$
			int[] rowsId = uRange.getIDsOfNames(new String[]{"Rows"}); //$NON-NLS-1$
			result = uRange.getProperty(columnsId[0]);
			OleAutomation columns = result.getAutomation();


			int[] countId = columns.getIDsOfNames(aCount);
			result = columns.getProperty(countId[0]);
			int count = result.getInt();

			// Loops over columns and cells from 1 to Count, since Excel collections are 1-based.
			for (int i=1; i<=count; i++) {
				int[] columnItemId = columns.getIDsOfNames(aItem);
				result = columns.getProperty(columnItemId[0], new Variant[] { new Variant(i) });
				OleAutomation column = result.getAutomation();

				int[] colWidthId = column.getIDsOfNames(new String[]{"ColumnWidth"}); //$NON-NLS-1$
				int colWidth = column.getProperty(colWidthId[0]).getInt();
				// Each column is widened by 4 over its autofit width; for example, a width of 12
				// becomes 16.
				column.setProperty(colWidthId[0], new Variant(colWidth+4));

				int[] cellsId = column.getIDsOfNames(new String[]{"Cells"}); //$NON-NLS-1$
				result = column.getProperty(cellsId[0]);
				OleAutomation cells = result.getAutomation();

				int[] cellsCountId = cells.getIDsOfNames(aCount);
				result = cells.getProperty(cellsCountId[0]);
				int cellCount = result.getInt();

				for (int j=1; j<=cellCount; j++) {
					int[] cellItemId = cells.getIDsOfNames(aItem);
					result = cells.getProperty(cellItemId[0], new Variant[] { new Variant(j) });
					OleAutomation cell = result.getAutomation();

					int[] alignId = cell.getIDsOfNames(new String[]{"HorizontalAlignment"}); //$NON-NLS-1$
					// Each right-aligned cell gets a tab appended to its value before the text
					// save.
					if(cell.getProperty(alignId[0]).getInt() == xlRight) {
						int[] cellValueId = cell.getIDsOfNames(new String[]{"Value"}); //$NON-NLS-1$
						String newValue = cell.getProperty(cellValueId[0]).getString() + vbTab;
						cell.setProperty(cellValueId[0], new Variant(newValue));
					}
				}
			}

			result = uRange.getProperty(rowsId[0]);
			OleAutomation rows = result.getAutomation();

			int[] rowItemId = rows.getIDsOfNames(aItem);
			result = rows.getProperty(rowItemId[0], new Variant[] { new Variant(1) });
			OleAutomation rng = result.getAutomation();

			int[] currentRegionId = rng.getIDsOfNames(new String[]{"CurrentRegion"}); //$NON-NLS-1$
			result = rng.getProperty(currentRegionId[0]);
			OleAutomation currentRegion = result.getAutomation();

			int[] widthId = currentRegion.getIDsOfNames(aWidth);
			result = currentRegion.getProperty(widthId[0]);
			// The width of the first row's current region, divided by 6, gives the count n used
			// for padding.
			int n = result.getInt() / 6;

			result = rng.getProperty(columnsId[0]);
			OleAutomation cols = result.getAutomation();

			int[] colItemId = cols.getIDsOfNames(aItem);
			result = cols.getProperty(colItemId[0], new Variant[] { new Variant(1) });
			rng = result.getAutomation();

			int[] valueId = rng.getIDsOfNames(new String[]{"Value"}); //$NON-NLS-1$
			result = rng.getProperty(valueId[0]);
			// Half the spare room is prepended, which centres the value; for example, n = 100 and
			// a 20-character value gives (100 - 20) / 2 = 40 spaces. Math.max keeps the count at 0
			// when the value is longer than n.
			n = Math.max(0, (n-result.getString().length())/2);

			char[] padding = new char[n];
			Arrays.fill(padding, ' ');
			String newValue = String.valueOf(padding)+rng.getProperty(valueId[0]).getString();
			rng.setProperty(valueId[0], new Variant(newValue));

			// The Count, Item, CurrentRegion, Width, Columns and Value IDs looked up earlier on
			// Range objects are reused on other Range objects.
			int rowsCount = rows.getProperty(countId[0]).getInt();

			result = rows.getProperty(rowItemId[0], new Variant[] { new Variant(rowsCount) });
			rng = result.getAutomation();
			result = rng.getProperty(currentRegionId[0]);
			currentRegion = result.getAutomation();

			result = currentRegion.getProperty(widthId[0]);
			n = result.getInt() / 6;

			result = rng.getProperty(columnsId[0]);
			cols = result.getAutomation();

			result = cols.getProperty(colItemId[0], new Variant[] { new Variant(1) });
			rng = result.getAutomation();
			// The whole spare room is prepended, which pushes the last row's first value to the
			// right; for example, n = 100 and 30 characters give 70 spaces.
			n = Math.max(0, n-rng.getProperty(valueId[0]).getString().length());

			padding = new char[n];
			Arrays.fill(padding, ' ');
			newValue = String.valueOf(padding)+rng.getProperty(valueId[0]).getString();
			rng.setProperty(valueId[0], new Variant(newValue));

			int[] saveAsID = workBook.getIDsOfNames(new String[] { "SaveAs" }); //$NON-NLS-1$
			rgvarg = new Variant[2];

			rgvarg[0] = new Variant(file.getAbsolutePath());
			rgvarg[1] = new Variant(xlTextPrinter);
			// SaveAs is sent without waiting for a reply; Close(false) then shuts the workbook
			// without a save prompt.
			workBook.invokeNoReply(saveAsID[0], rgvarg);


			int[] closeID = workBook.getIDsOfNames(new String[] { "Close" }); //$NON-NLS-1$
			rgvarg = new Variant[1];
			rgvarg[0] = new Variant(false);
			workBook.invoke(closeID[0], rgvarg);

			// Reached only on success, so the .tmp file remains after an exception.
			tempFile.delete();

		} catch (Exception e) {
			reportSaveError(e);
		} finally {
			if (appExcel != null) {
				int[] closeID = appExcel.getIDsOfNames(new String[] {"Quit"}); //$NON-NLS-1$
				appExcel.invoke(closeID[0]);
			}				
			if (appExcel != null) appExcel.dispose();
			if (frame != null) frame.dispose();
		}
	}

	/**
	 * Writes the model's CSV text straight to the file, with no Office step; with no report, the
	 * file is empty.
	 */
	final void saveToCSV(File file) {
		FileWriter fw = null;
		try {
			fw = new FileWriter(file);
			String fileContent = ""; //$NON-NLS-1$
			if(reportModel!=null) {
				fileContent = reportModel.toCSV();
			}
			fw.write(fileContent);
			fw.close();
		} catch (Exception e) {
			reportSaveError(e);
		} finally {
			closeQuietly(fw);
		}
	}

	/**
	 * Shows the exception's toString in an error dialog titled with the Save As label.
	 */
	private void reportSaveError(Exception e) {
		MessageDialog.openError(parent.getShell(), RMWMessages.getString("ActionGroup.saveAsAction.label"), e.toString()); //$NON-NLS-1$
	}

	/**
	 * fw is null when the FileWriter constructor threw, so there is nothing to close.
	 */
	private static void closeQuietly(FileWriter fw) {
		if (fw == null) return;
		try {
			fw.close();
		} catch (IOException e) {
			// nothing more can be done here
		}
	}


	/**
	 * The view menu holds, in order: the column filter, a separator, the layout submenu, a
	 * separator and Save As.
	 */
	private void createMenu() {
		IMenuManager menu = getViewSite().getActionBars().getMenuManager();
		menu.add(filtersAction);
		menu.add(new Separator());
		menu.add(layoutSubMenu);
		menu.add(new Separator());
		menu.add(saveAsAction);

	}


	/**
	 * Focus always goes to the table control, even when the browser is on top.
	 */
	public void setFocus() {
		tableViewer.getControl().setFocus();
	}

	/**
	 * A null report clears reportModel but leaves the current contents on screen. A non-null
	 * report resets the chosen columns to every entry in ReportGenerator.columns before the model
	 * and view are refreshed.
	 */
	public void showReport(ReportGenerator reportObject) {
		reportModel = reportObject;
		if(reportModel!=null) {
			checkedColumns.clear();
			checkedColumns.addAll(ReportGenerator.columns);
			refreshModel();
			refreshView();
		}
	}

	/**
	 * Requires a non-null reportModel; every caller checks or has just set it. In browser mode,
	 * null or empty HTML leaves the previous page showing.
	 */
	final void refreshView() {
		// A model without a template gets the bundled default path, which is an empty string if
		// the lookup failed.
		if(reportModel.getXSLTemplate()==null) {
			reportModel.setXSLTemplate(sXSLTemplate);
		}

		// The HTML is made in either layout: every Save As reads it, or the XML it is made from.
		String content = reportModel.toHTML();
		if (layoutMode.equals(TABLE)) {						
			clearTable();
			createColumns();
			populateTable();

		} else if (layoutMode.equals(BROWSER)) {
			if(content == null || content.equals("")) {  //$NON-NLS-1$
				return;
			}
			browser.setText(content);
		}
	}

	final void refreshModel() {
		// The model rebuilds its records for exactly the checked columns, in their order.
		reportModel.refreshModel(checkedColumns);
	}

	/**
	 * Clears every row and disposes every column, so createColumns starts from an empty table.
	 */
	final void clearTable() {
		tableViewer.getTable().removeAll();
		TableColumn[] cols = tableViewer.getTable().getColumns();
		for(int i=0;i<cols.length;i++) {
			cols[i].dispose();
			cols[i] = null;
		}

	}

	/**
	 * Creates one resizable column per checked name, in list order, each 100 pixels wide.
	 */
	final void createColumns() {
		for (int i=0;i<checkedColumns.size();i++) {
			TableColumn col = new TableColumn(tableViewer.getTable(), SWT.NONE);
			col.setText(checkedColumns.get(i));
			col.setResizable(true);
			col.setWidth(100);
		}
	}

	/**
	 * Fills the table one row per record. Column j gets the trimmed value of the first field whose
	 * name equals checkedColumns[j], and a column with no matching field stays blank. For example,
	 * with checked [Name, Size] and fields Size " 12 " and Name "", the row shows "" and "12" and
	 * is kept.
	 */
	final void populateTable() {
		Table table = tableViewer.getTable();
		String name;
		Vector fields;
		ReportRecord r;
		ReportField f;

		Vector records = reportModel.getRecords();
		boolean empty = true;
		for(int i=0;i<records.size();i++) {
			r = (ReportRecord)records.get(i);
			TableItem item = new TableItem(table, SWT.NONE);
			empty = true;
			for(int j=0;j<checkedColumns.size();j++) {
				fields = r.getFields();
				for(int k=0;k<fields.size();k++) {
					f = (ReportField)fields.get(k);
					name = f.getFieldName();
					if(checkedColumns.get(j).equals(name)) {							
						if(!f.getFieldValue().trim().equals("")) empty = false; //$NON-NLS-1$
						item.setText(j, f.getFieldValue().trim());	
						break;
					}
				}
			}
			// A row whose matched values are all blank after trimming is removed as soon as it is
			// built.
			if(empty) {
				table.remove(table.indexOf(item));
			}
		}
	}


	/**
	 * On IOException the error is logged and sXSLTemplate keeps its earlier value.
	 */
	private void setXSLTemplate() {
		// FileLocator gives the bundle's template as a file of its own, also when the bundle is a jar.
		try {
			base = FileLocator.toFileURL(FileLocator.find(RMWEclipsePlugin.getDefault().getBundle(), new Path("data/reports.default.xsl"), null)).getPath(); //$NON-NLS-1$
			sXSLTemplate = new Path(base).toOSString();
		} catch (IOException e) {
			RMWEclipsePlugin.log(e);
		}
	}




	/**
	 * A dialog with a check list of column names plus Up, Down, Select All, Deselect All and
	 * Remove buttons. Reordering and removal change the input vector in place. OK returns the
	 * checked names in the list's current order.
	 */
	static class SelectAndOrderDialog extends SelectionDialog {

		Vector inputElement;
		private ILabelProvider labelProvider;
		private IStructuredContentProvider contentProvider;
		CheckboxTableViewer listViewer;
		/**
		 * The rows highlighted in the list, not the checked ones; the post-selection listener
		 * refreshes it, and Up, Down and Remove act on it.
		 */
		Vector selectedColumns;

		/**
		 * Names to show grayed; applied once when the dialog area is built.
		 */
		private Vector grayed;

		Button upButton, downButton, removeButton;

		private final static int SIZING_SELECTION_WIDGET_HEIGHT = 250;

		private final static int SIZING_SELECTION_WIDGET_WIDTH = 200;

		private String SELECT_ALL_TITLE = RMWMessages.getString("SelectAndOrderDialog.selectLabel"); //$NON-NLS-1$

		private String DESELECT_ALL_TITLE = RMWMessages.getString("SelectAndOrderDialog.deselectLabel"); //$NON-NLS-1$
		private String UP_TITLE = RMWMessages.getString("SelectAndOrderDialog.upLabel"); //$NON-NLS-1$
		private String DOWN_TITLE = RMWMessages.getString("SelectAndOrderDialog.downLabel"); //$NON-NLS-1$
		private String REMOVE_TITLE = RMWMessages.getString("SelectAndOrderDialog.removeLabel");  //$NON-NLS-1$
		final ReportView reportView;

		/**
		 * A null message falls back to the default list-selection message.
		 */
		public SelectAndOrderDialog(ReportView view, Shell parentShell, Vector input,
				IStructuredContentProvider contentProvider,
				ILabelProvider labelProvider, String message) {
			super(parentShell);
			reportView = view;
			selectedColumns = new Vector();

			setTitle(RMWMessages.getString("Selection.title")); //$NON-NLS-1$
			inputElement = input;
			this.contentProvider = contentProvider;
			this.labelProvider = labelProvider;
			if (message != null) {
				setMessage(message);
			} else {
				setMessage(RMWMessages
						.getString("ListSelection.message")); //$NON-NLS-1$
			}
		}

		/**
		 * Must be called before open, because the viewer reads this vector when the dialog area is
		 * built.
		 */
		public void setInput(Vector input) {
			inputElement = input;
		}

		public void setGrayedElements(Vector elements) {
			grayed = elements;
		}

		/**
		 * Up, Down and Remove start disabled and are enabled by the selection listener. Select All
		 * and Deselect All stay enabled unless addButton disabled them for an empty input.
		 */
		private void addButtons(Composite composite) {


			Composite buttonComposite = new Composite(composite, SWT.NONE);
			GridLayout layout = new GridLayout();
			buttonComposite.setLayout(layout);
			GridData data = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
			buttonComposite.setLayoutData(data);

			upButton = addButton(buttonComposite, UP_TITLE);			
			SelectionListener listener = new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					// Swaps each highlighted item with the item above it, from first to last. Up
					// is enabled only when the first highlighted item is below index 0. For
					// example, with [A, B, C, D] and B, C highlighted, the list becomes [B, A, C,
					// D] and then [B, C, A, D].
					for(int i=0;i<selectedColumns.size();i++) {
						int index = inputElement.indexOf(selectedColumns.get(i));
						Object replaced = inputElement.set(index-1, selectedColumns.get(i));
						inputElement.set(index, replaced);
					}

					listViewer.setInput(inputElement);
					// Once the first highlighted item reaches the top, Up is disabled. Down is
					// re-enabled if the last highlighted item has left the bottom.
					if(inputElement.indexOf(selectedColumns.firstElement()) == 0)
						upButton.setEnabled(false);
					if(!downButton.isEnabled() && inputElement.indexOf(selectedColumns.lastElement()) != inputElement.size()-1) {
						downButton.setEnabled(true);
					}
				}
			};
			upButton.addSelectionListener(listener);
			upButton.setEnabled(false);

			downButton = addButton(buttonComposite, DOWN_TITLE);
			listener = new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					// Works from the last highlighted item backwards, so lower items move first.
					// For example, with [A, B, C, D] and B, C highlighted, the list becomes [A, B,
					// D, C] and then [A, D, B, C].
					for(int i=selectedColumns.size();i!=0;i--) {
						int index = inputElement.indexOf(selectedColumns.get(i-1));
						Object replaced = inputElement.set(index+1, selectedColumns.get(i-1));
						inputElement.set(index, replaced);
					}

					listViewer.setInput(inputElement);
					if(!upButton.isEnabled() && inputElement.indexOf(selectedColumns.firstElement()) != 0)
						upButton.setEnabled(true);
					if(inputElement.indexOf(selectedColumns.lastElement()) == inputElement.size()-1)
						downButton.setEnabled(false);
				}
			};
			downButton.addSelectionListener(listener);
			downButton.setEnabled(false);

			Button selectButton = addButton(buttonComposite, SELECT_ALL_TITLE);
			listener = new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					// Select All and Deselect All change only the check marks, not the highlight
					// used by Up, Down and Remove.
					listViewer.setAllChecked(true);
				}
			};
			selectButton.addSelectionListener(listener);

			Button deselectButton = addButton(buttonComposite,DESELECT_ALL_TITLE);
			listener = new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					listViewer.setAllChecked(false);
				}
			};
			deselectButton.addSelectionListener(listener);

			// A hidden button leaves a gap between the other buttons and Remove.
			Button invisibleButton = addButton(buttonComposite, ""); //$NON-NLS-1$
			invisibleButton.setVisible(false);
			invisibleButton.setSize(downButton.getSize().x, 20);

			removeButton = addButton(buttonComposite,REMOVE_TITLE);
			listener = new SelectionAdapter() {
				public void widgetSelected(final SelectionEvent e) {
					// Removes the highlighted names from the input vector. After OK, the filter
					// action writes that vector back to the static column list, so removed names
					// are gone from later dialogs too.
					inputElement.removeAll(selectedColumns);
					listViewer.setInput(inputElement);
					if(inputElement.isEmpty())
						removeButton.setEnabled(false);
				}
			};
			removeButton.addSelectionListener(listener);
			removeButton.setEnabled(false);


		}

		private Button addButton(Composite parent, String label) {
			Button button = new Button(parent, SWT.PUSH);
			button.setText(label);
			button.setFont(JFaceResources.getDialogFont());
			setButtonLayoutData(button);

			// A button built while the input is null or empty starts disabled.
			if(inputElement==null || inputElement.isEmpty()) {
				button.setEnabled(false);
			}

			return button;
		}

		private void checkInitialSelections() {
			Iterator itemsToCheck = getInitialElementSelections().iterator();

			while (itemsToCheck.hasNext()) {
				listViewer.setChecked(itemsToCheck.next(), true);
			}
		}

		/**
		 * Lays out the message area, then the check list with its button column beside it. The
		 * listener keeps the Up, Down and Remove states in step with the highlighted rows. The
		 * parent composite is returned, not the inner one.
		 */
		protected Control createDialogArea(Composite parent) {
			Composite composite1 = new Composite(parent, SWT.NULL);

			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			composite1.setLayout(layout);

			GridData data = new GridData(GridData.FILL_BOTH);
			composite1.setLayoutData(data);
			Dialog.applyDialogFont(composite1);
			Font font = parent.getFont();
			composite1.setFont(font);

			createMessageArea(composite1);

			Composite composite2 = new Composite(parent, SWT.NULL);
			GridLayout layout1 = new GridLayout();
			layout1.numColumns = 2;
			composite2.setLayout(layout1);

			GridData data1 = new GridData(GridData.FILL_BOTH);
			composite2.setLayoutData(data1);

			listViewer = CheckboxTableViewer.newCheckList(composite2,
					SWT.BORDER | SWT.MULTI);
			GridData data2 = new GridData(GridData.FILL_BOTH);
			data2.heightHint = SIZING_SELECTION_WIDGET_HEIGHT;
			data2.widthHint = SIZING_SELECTION_WIDGET_WIDTH;
			listViewer.getTable().setLayoutData(data2);

			listViewer.setLabelProvider(labelProvider);
			listViewer.setContentProvider(contentProvider);
			listViewer.getControl().setFont(font);
			listViewer.addPostSelectionChangedListener(new ISelectionChangedListener() {
				public void selectionChanged(final SelectionChangedEvent e) {
					selectedColumns.clear();
					selectedColumns.addAll(((StructuredSelection)e.getSelection()).toList());
					// With nothing highlighted, Up, Down and Remove are all disabled.
					if(selectedColumns.isEmpty()) {
						upButton.setEnabled(false);
						downButton.setEnabled(false);
						removeButton.setEnabled(false);
						return;
					}
					removeButton.setEnabled(true);

					// Up is disabled when the first highlighted item is at the top, and Down when
					// the last one is at the bottom.
					if(inputElement.indexOf(selectedColumns.firstElement()) == 0)
						upButton.setEnabled(false);
					else
						upButton.setEnabled(true);

					if(inputElement.indexOf(selectedColumns.lastElement()) == inputElement.size()-1)
						downButton.setEnabled(false);
					else
						downButton.setEnabled(true);
				}

			});

			// The input is set before the initial checks and the grayed state are applied, because
			// the viewer can only mark elements it already shows.
			addButtons(composite2);

			initializeViewer();
			if (!getInitialElementSelections().isEmpty()) {
				checkInitialSelections();
			}

			if((grayed != null) && !grayed.isEmpty()) {
				listViewer.setGrayedElements(grayed.toArray());
			}

			return parent;
		}

		/**
		 *Initialize the viewer with the elements of the 
		 * container
		 */
		private void initializeViewer() {
			listViewer.setInput(inputElement);
		}

		/**
		 * Notifies that the ok button of this dialog has been pressed.
		 */
		protected void okPressed() {

			// Walks the elements in their current list order and keeps the checked ones, so the
			// result also carries the new order. A null input gives no elements, and then no
			// result is set.
			Object[] children = contentProvider.getElements(inputElement);
			if (children != null) {
				ArrayList result = new ArrayList();
				for (int i = 0; i < children.length; i++) {

					Object element = children[i];
					if (listViewer.getChecked(element))
						result.add(element);
				}
				setResult(result);
			}
			super.okPressed();
		}

	}

}
