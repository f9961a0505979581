/*
 * Provides an Eclipse search dialog page where the user keeps a tree of saved search criteria and
 * folders for each HyperCode model, edits one criterion as a clickable English-like sentence, and
 * runs it as a search. The criteria live in one XML document, copied from a template into the
 * plugin state area on first use. Tree items hold its FOLDER and CRITERION nodes, while edits are
 * made on a deep clone in gCriterion that DoSave swaps back into the document and writes to disk.
 * Clicks on sentence rows carry XPath strings to the 'Constructs' and 'Condition' tabs, whose OK
 * handlers change the clone and rebuild the sentence through RefreshCriterionPanel. createControl
 * must run after setContainer and loads the criteria file, the model and the tree in a fixed
 * order; performAction packs the clone, scope and model into SearchQueryData and starts
 * ClipperSearchQuery.
 */
package com.garvero.eclipse.frontend.search;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.hypercode.HCAttr;
import com.garvero.cedarbridge.hypercode.HCEngine;
import com.garvero.cedarbridge.hypercode.HCEntity;
import com.garvero.cedarbridge.hypercode.HCException;
import com.garvero.cedarbridge.hypercode.HCModel;
import com.garvero.cedarbridge.hypercode.HCRelEnd;
import com.garvero.cedarbridge.options.RMWGlobalOptions;
import com.garvero.cedarbridge.util.RCollection;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.frontend.editors.ColorManager;
import com.garvero.eclipse.frontend.util.RMWMessages;
import com.garvero.eclipse.frontend.util.RMWUtil;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.IRMWElement;
import com.garvero.eclipse.model.RMWModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.search.ui.ISearchPage;
import org.eclipse.search.ui.ISearchPageContainer;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Clipper search page
 */
public class ClipperSearchPage extends DialogPage implements ISearchPage {
    /**
     * Type tags stored under the "type" key of 'Condition' table rows. The six attribute tags are
     * compared with the strings returned by hcModel.getAttrType and decide which value controls
     * HandleConditionTableSelection shows. COND_REL_TBL marks the built-in structural
     * relationships, whose target entity is picked from tblEntityType. COND_REL_LST marks named
     * model relationships, whose target is fixed by the far end of the relationship.
     */
    private static final String COND_ATTR_INT = "Integer";
    private static final String COND_ATTR_STR = "String";
    private static final String COND_ATTR_BOOL = "Boolean";
    private static final String COND_ATTR_ENUM = "Enum";
    private static final String COND_ATTR_MEMO = "Memo";
    private static final String COND_ATTR_HCID = "HCID";
    private static final String COND_REL_TBL = "Table";
    private static final String COND_REL_LST = "List";

    /*
     * --- Action Ids (Toolbar and Popup menu) ---
     */
    private static final int TOOLBAR_ACTION_NEW_CRITERIA = 1;
    private static final int TOOLBAR_ACTION_NEW_FOLDER = 2;
    private static final int TOOLBAR_ACTION_NEW_LINK = 3;
    private static final int TOOLBAR_ACTION_SAVE = 4;
    private static final int TOOLBAR_ACTION_DELETE = 5;
    private static final int TOOLBAR_ACTION_RESTORE = 6;
    private static final int TOOLBAR_ACTION_COPY = 7;
    private static final int TOOLBAR_ACTION_PASTE = 8;
    private static final int TOOLBAR_ACTION_IMPORT = 9;
    private static final int TOOLBAR_ACTION_EXPORT = 10;
    /**
     * Popup menu positions in the 'Criteria' tree, separators included: 3, 9 and 12 are
     * separators. critTreeContextMenu.getItem is passed these constants here, but the
     * ClipperSearchPage$3, $6, $8 and $11 classes pass position 4 as a literal, so inserting a
     * menu item shifts every number after it.
     */
    private static final int MENU_ACTION_NEW_CRITERIA = 0;
    private static final int MENU_ACTION_NEW_FOLDER = 1;
    private static final int MENU_ACTION_NEW_LINK = 2;
    private static final int MENU_ACTION_SAVE = 4;
    private static final int MENU_ACTION_DELETE = 5;
    private static final int MENU_ACTION_RESTORE = 6;
    private static final int MENU_ACTION_COPY = 7;
    private static final int MENU_ACTION_PASTE = 8;
    private static final int MENU_ACTION_IMPORT = 10;
    private static final int MENU_ACTION_EXPORT = 11;
    private static final int MENU_ACTION_RENAME = 13;

    /**
     * Created fresh by getSearchInformation and refilled by performAction with the criterion,
     * scope, model and project data that ClipperSearchQuery receives.
     */
    private SearchQueryData searchQueryData;
    /**
     * Path of the working criteria file. SaveSearchDoc writes the whole hcSearchDocument back to
     * it. It is set only when setSearchXmlDoc parses the file.
     */
    private String strSearchDocFileName;
    /**
     * The root item (index 0) carries no data and stands for the model root. Every other item
     * holds the FOLDER or CRITERION node it shows, and items under link folders hold nodes of
     * separately parsed documents.
     */
    Tree treeViewerCriteria;
    ISearchPageContainer scontainer = null;
    /**
     * Static, so the image descriptors are put into the plugin's shared registry only once;
     * because the registry belongs to the plugin, dispose leaves it alone.
     */
    private static ImageRegistry imgRegistry = null;
    TabFolder searchTabFolder;
    private TabFolder changeAnalizerTabFolder;
    private Composite criterionPaneGeneral;
    private Composite criterionPaneChAnalyzer;
    private Composite criterionPaneDuplicates;
    private Composite criterionPane;
    private Composite valuePane;                  // Right part of 'Condition' tab
    private Composite relEntityTypePane;
    private Composite relRefersPane;
    private Composite condTablePane;              // Left part of 'Condition' tab
    private Composite operationsPane;
    private Composite condTypePane;
    private StackLayout criterionLayout;
    private StackLayout condStackLayout;          // Hosts 'operationsPane', 'valuePane', 'relEntityTypePane' and 'relRefersPane'
    private StackLayout condTableStackLayout;     // Handles visibility of 'tblConditionAttrs' and 'tblConditionRels'
    Composite constructsPane;
    private Composite descriptionPane;
    Text textDescription;
    Text textOperations;
    private Table tblQuery;
    /**
     * Besides its rows, this table keeps a map from entity name to row index, stored as a string
     * through setData(key, value). PopulateConstructsTable fills the map and MarkSelectedConstruct
     * reads it.
     */
    Table tblConstructs;
    Table tblConditionAttrs;
    Table tblEntityType;
    Table tblConditionRels;
    private Combo cmbModel;
    Combo cmbCondition;                           // Applies to ... Attributes/Related <...> combo
    Combo cmbOperations;
    private Combo cmbRefers;
    Group grpCondition;
    private Group grpScope;
    private ColorManager cm;
    /**
     * Parsed criteria file, shared by every tree item that is not under a link. setSearchXmlDoc
     * parses it only while it is null, so it is loaded once per page and keeps unsaved structural
     * changes in memory.
     */
    Document hcSearchDocument;
    /**
     * Model description XML for the selected model. SetConstructsDescription searches it by ENTITY
     * ID for the synopsis text.
     */
    private Document hcModelDocument;
    /**
     * Node chosen by 'Copy', kept as a reference rather than a clone. 'Paste' imports it into
     * hcSearchDocument, and setModelNode drops it when another model is chosen.
     */
    private Node copyNode;
    /**
     * Working deep clone of the selected tree node. Every sentence edit changes this clone, and
     * the stored node stays as it was until DoSave replaces it. Null means the tree root is
     * selected.
     */
    Node gCriterion;
    /**
     * MODEL element of hcSearchDocument for the selected model. It is the root of the criteria
     * tree and the parent for items added at top level.
     */
    Node nodeModel;
    /**
     * Tree item whose node gCriterion was cloned from. DoSave, delete, rename, copy and restore
     * all act on the node in its data.
     */
    private TreeItem treeItemStoreCriterion;
    private short SearchScope;
    /**
     * ProjectInformation entries for projects that have both an RMW nature and a repository;
     * performAction copies them into an array for each query.
     */
    private ArrayList arrProjectData;
    /**
     * Zero-width first column of tblQuery. Every sentence row writes its text into tableColumn1,
     * at index 1.
     */
    private TableColumn tableColumn;
    private TableColumn tableColumn1;
    /**
     * Next insertion row while FillCriteriaContent and PredicateQuery build the sentence. It is a
     * field so that the recursion keeps appending rows in order across calls.
     */
    private int intRowNumber;
    /**
     * Longest sentence text seen so far, by character count. FillCriteriaContent sizes
     * tableColumn1 from it.
     */
    private String strLongestRow = "";
    private Menu critContextMenu;
    /**
     * Popup of the 'Criteria' tree, addressed by position through the MENU_ACTION constants.
     */
    Menu critTreeContextMenu;
    /**
     * Sentence row under the mouse pointer, drawn in pink. SelectCriterionItem reads it, so a
     * MouseMove must have set it before a click on that row is handled.
     */
    private TableItem tableItemSelected = null;
    /**
     * Last construct row selected, either by the user or by MarkSelectedConstruct when it
     * highlights the first entity of the criterion.
     */
    TableItem ConstrTableItemSelected = null;
    Cursor hourGlassCursor;
    private Cursor handCursor;
    Cursor arrowCursor;
    /**
     * True only while the entities row of the sentence is being edited; constructsListener lets
     * check marks change only then.
     */
    boolean bAllowConstructsEdit = false;
    /**
     * True while a condition edit started from the sentence pane is pending. OK, Cancel, or a
     * click on the entities row clears it.
     */
    private boolean bAllowConditionEdit = false;
    private Button btnConstructsOK;
    Button btnCondAttrYes;                        // 'Yes' value of a boolean attribute on right part of 'Condition' tab
    private Button btnCondAttrNo;
    private Button btnConstructsCancel;
    Button btnConditionNegation;
    private Button btnConditionOK;
    private Button btnConditionCancel;
    private Button btnWorkspace;
    private Button btnSelResources;
    private Button btnEnclProjects;
    /**
     * Filled by ClipperSearchUtils.CollectCommonPredecessors in DisplayConditionDialog and
     * ImportCriterion; the attribute and relationship lists are drawn from these entity names.
     */
    ArrayList commonPredecessors; // of entities
    HCModel hcModel;
    String clickedPredicate; // path of the predicate clicked in the criterion pane
    String strCall = ""; // Pending condition action: "", "Empty", "or" or "and"
    /**
     * Indent step of four spaces. A nested predicate adds one or two steps to the offset of its
     * parent.
     */
    private String strOffsetUnit = "    ";
    private boolean bCritPopupIsSet = false; // Set while the criterion popup menu is shown
    ToolBar toolBar;
    boolean bModified = false; // Indicates whether saving criteria needed
    String strStoreCritDescr = ""; // Keeps the edited criterion description
    /**
     * Files from the workbench selection whose extension maps to the selected model, collected by
     * setScopeInformation and handed to the query.
     */
    private ArrayList arrSelectedResources;
    private String strScopeDescription;
    /**
     * True when gCriterion comes from a document other than hcSearchDocument, that is from a
     * linked file. Editing, delete, copy, paste and restore are then turned off.
     */
    private boolean remoteNode = false;
    /**
     * Set by getSearchInformation when at least one project has a repository. Without it
     * createControl builds only a notice, and setVisible passes nothing on.
     */
    boolean rmwProjectExists = false;
    String strMoreThanOneCrit = ""; // Can be one of the following: "yes", "yesm", "not", "nom", "no"
    /**
     * Static, so a later page opens on the model chosen last. 'COBOL' is used until the first
     * setModelNode runs.
     */
    private static String hcModelName = "COBOL";
    /**
     * Read from the 'ClipperSearchPage_mode' resource. When it is false, a folder can never be
     * searched.
     */
    private boolean ClipperXMode = true;
    /**
     * Localized captions for system folders and criteria. When no language file exists it stays
     * null, and the names in the criteria file are shown as written.
     */
    private Document languageDoc = null;
    /**
     * Localized entity synopses for the current model. Null makes SetConstructsDescription fall
     * back to the synopsis in hcModelDocument.
     */
    private Document languageModel = null;

    /**
     * Images are registered only on the first construction, because imgRegistry is static. The
     * three cursors are created per instance with a null device, which means the current display,
     * and dispose frees them.
     */
    public ClipperSearchPage() {
        cm = new ColorManager();
        if (imgRegistry == null) {
            imgRegistry = RMWEclipsePlugin.getDefault().getImageRegistry();
            imgRegistry.put("NewCriterion", RMWEclipsePlugin.getDefault().getImageDescriptor("NewCriterion.gif"));
            imgRegistry.put("NewFolder", RMWEclipsePlugin.getDefault().getImageDescriptor("NewFolder.gif"));
            imgRegistry.put("NewLink", RMWEclipsePlugin.getDefault().getImageDescriptor("NewLink.gif"));
            imgRegistry.put("SaveCrOrFl", RMWEclipsePlugin.getDefault().getImageDescriptor("Save.gif"));
            imgRegistry.put("DelCrOrFl", RMWEclipsePlugin.getDefault().getImageDescriptor("Delete.gif"));
            imgRegistry.put("RestoreDefaults", RMWEclipsePlugin.getDefault().getImageDescriptor("Refresh.gif"));
            imgRegistry.put("CopyCrOrFl", RMWEclipsePlugin.getDefault().getImageDescriptor("Copy.gif"));
            imgRegistry.put("PasteCrOrFl", RMWEclipsePlugin.getDefault().getImageDescriptor("Paste.gif"));
            imgRegistry.put("SaveCrOrFlAs", RMWEclipsePlugin.getDefault().getImageDescriptor("Report.ico"));
            imgRegistry.put("ImportCrOrFl", RMWEclipsePlugin.getDefault().getImageDescriptor("ImportSearch.ico"));
            imgRegistry.put("ExportCrOrFl", RMWEclipsePlugin.getDefault().getImageDescriptor("ExportSearch.ico"));
            imgRegistry.put("Collapse", RMWEclipsePlugin.getDefault().getImageDescriptor("Collapse.ico"));
            imgRegistry.put("Editor", RMWEclipsePlugin.getDefault().getImageDescriptor("Editor.ico"));
            imgRegistry.put("Back", RMWEclipsePlugin.getDefault().getImageDescriptor("Back.gif"));
            imgRegistry.put("Forward", RMWEclipsePlugin.getDefault().getImageDescriptor("Forward.gif"));
            imgRegistry.put("Criteria", RMWEclipsePlugin.getDefault().getImageDescriptor("Criteria.ico"));
            imgRegistry.put("FldrClosed", RMWEclipsePlugin.getDefault().getImageDescriptor("FldrClosed.ico"));
            imgRegistry.put("NewFile", RMWEclipsePlugin.getDefault().getImageDescriptor("File.gif"));
        }
        handCursor = new Cursor(null, SWT.CURSOR_HAND);
        hourGlassCursor = new Cursor(null, SWT.CURSOR_WAIT);
        arrowCursor = new Cursor(null, SWT.CURSOR_ARROW);
        // ClipperXMode is true only when the resource text is exactly 'RMW'.
        ClipperXMode = RMWEclipsePlugin.getResourceString("ClipperSearchPage_mode").equals("RMW");
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.jface.dialogs.DialogPage#dispose()
     */
    public void dispose() {
        // Frees the colors held by ColorManager and the cursors made in the constructor. Images
        // belong to the plugin registry and are kept.
        super.dispose();
        cm.dispose();
        if (handCursor != null) handCursor.dispose();
        if (arrowCursor != null) arrowCursor.dispose();
        if (hourGlassCursor != null) hourGlassCursor.dispose();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.search.ui.ISearchPage#setVisible(boolean)
     */
    public void setVisible(boolean visible) {
        // With no repository-backed project the call is not passed on at all. Otherwise Search is
        // disabled each time the page is shown or hidden, and selectTreeViewerCriteria turns it
        // back on once a criterion or searchable folder is selected. scontainer must already be
        // set.
        if (rmwProjectExists) {
            scontainer.setPerformActionEnabled(false);
            super.setVisible(visible);
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.search.ui.ISearchPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        // Prepare the container
        Font font = parent.getFont();
        // Dialog units must be initialized before the convertWidthInCharsToPixels and
        // convertHeightInCharsToPixels calls that size the panes below.
        initializeDialogUnits(parent);
        // Populate the model combo
        ArrayList arrModels = PopulateModelList();
        // Set the criteria XML structure
        setSearchXmlDoc();
        // The model list and the criteria file are loaded before this check. Without a
        // repository-backed project only a notice label is built, so none of the other widgets of
        // this page are created.
        if (!getSearchInformation()) {
            Composite control = new Composite(parent, SWT.NONE);
            control.setLayout(new GridLayout());
            control.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL));
            Label notAvailableLabel = new Label(control, SWT.CENTER);
            notAvailableLabel.setFont(font);
            notAvailableLabel.setText(RMWEclipsePlugin.getResourceString("clipper_not_available"));
            notAvailableLabel.setForeground(cm.getColor(new RGB(0, 84, 227)));
            notAvailableLabel.setLayoutData(new GridData(GridData.FILL_BOTH));
            setControl(control);
            return;
        }

        // Prepare basic sub-panes for 'Criteria', 'Construct' and 'Condition' tabs and corresponding tree viewers
        Composite control = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        // Five columns hold the criteria label, the toolbar, a spacer label, the model label and
        // the model combo on one row.
        layout.numColumns = 5;
        control.setLayout(layout);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        control.setLayoutData(gd);

        // Create toolbar
        Label criteriaLabel = new Label(control, SWT.CENTER);
        criteriaLabel.setFont(font);
        criteriaLabel.setText(RMWEclipsePlugin.getResourceString("clipper_criteria_label"));
        toolBar = new ToolBar(control, SWT.FLAT);
        // ToolBarListener dispatches on the tooltip text, so each tooltip resource set on these
        // items must be distinct.
        ToolItem item = setToolItem(toolBar, SWT.PUSH, "NewCriterion", "clipper_new_criterion");
        item.addSelectionListener(ToolBarListener);
        item = setToolItem(toolBar, SWT.PUSH, "NewFolder", "clipper_new_folder");
        item.addSelectionListener(ToolBarListener);
        item = setToolItem(toolBar, SWT.PUSH, "NewLink", "clipper_new_link");
        item.addSelectionListener(ToolBarListener);
        // Separators count as toolbar items. With this one at index 3, Save is index 4, Delete 5,
        // Restore 6, Copy 7 and Paste 8, and other methods enable the buttons through these
        // literal indexes.
        setToolItem(toolBar, SWT.SEPARATOR, null, null);
        item = setToolItem(toolBar, SWT.PUSH, "SaveCrOrFl", "clipper_save_criterion_or_folder");
        // Save and Delete start disabled. Restore, Copy and Paste are disabled through the
        // five-argument setToolItem until selectTreeViewerCriteria decides.
        item.setEnabled(false);
        item.addSelectionListener(ToolBarListener);
        item = setToolItem(toolBar, SWT.PUSH, "DelCrOrFl", "clipper_delete_criterion_or_folder");
        item.setEnabled(false);
        item.addSelectionListener(ToolBarListener);
        item = setToolItem(toolBar, SWT.PUSH, "RestoreDefaults", "clipper_restore_defaults", false);
        item.addSelectionListener(ToolBarListener);
        item = setToolItem(toolBar, SWT.PUSH, "CopyCrOrFl", "clipper_copy_criterion_or_folder", false);
        item.addSelectionListener(ToolBarListener);
        item = setToolItem(toolBar, SWT.PUSH, "PasteCrOrFl", "clipper_paste_criterion_or_folder", false);
        item.addSelectionListener(ToolBarListener);
        setToolItem(toolBar, SWT.SEPARATOR, null, null);
        item = setToolItem(toolBar, SWT.PUSH, "ImportCrOrFl", "clipper_import_criterion_or_folder");
        item.addSelectionListener(ToolBarListener);
        item = setToolItem(toolBar, SWT.PUSH, "ExportCrOrFl", "clipper_export_criterion_or_folder");
        item.addSelectionListener(ToolBarListener);

        // Create space
        Label emptyLabel = new Label(control, SWT.CENTER); // Empty label is used to set perfect alignment
        emptyLabel.setText("     ");

        // Create model combo
        Label modelLabel = new Label(control, SWT.CENTER);
        modelLabel.setFont(font);
        modelLabel.setText(RMWEclipsePlugin.getResourceString("clipper_model_label"));
        cmbModel = new Combo(control, SWT.DROP_DOWN | SWT.READ_ONLY);
        cmbModel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The combo follows the sorted list, and selectModelFromSelection finds models in it with
        // indexOf.
        for (int i = 0; i < arrModels.size(); i++)
            cmbModel.add(arrModels.get(i).toString());
        cmbModel.addSelectionListener(ModelChangedListener);

        // Create main sash holding the tabs and the panels
        SashForm sashFormVertical = new SashForm(parent, SWT.HORIZONTAL);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        // The sash asks for 130 characters by 25 lines of the dialog font.
        gd.widthHint = convertWidthInCharsToPixels(130);
        gd.heightHint = convertHeightInCharsToPixels(25);
        sashFormVertical.setLayoutData(gd);

        // Common function for Search panel
        Composite searchPane = new Composite(sashFormVertical, SWT.NONE);
        GridLayout searchLayout = new GridLayout();
        setThickLayout(searchLayout);
        searchPane.setLayout(searchLayout);
        searchPane.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        searchPane.setBackground(cm.getColor(new RGB(0, 84, 227)));
        Label searchPaneCaption = new Label(searchPane, SWT.CENTER);
        searchPaneCaption.setText(RMWEclipsePlugin.getResourceString("clipper_search_pane_caption"));
        searchPaneCaption.setBackground(cm.getColor(new RGB(0, 84, 227)));
        searchPaneCaption.setForeground(cm.getColor(new RGB(255, 255, 255)));

        // Prepare tabs and containers
        searchTabFolder = new TabFolder(searchPane, SWT.DEFAULT);
        searchTabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

        // 'Criteria' tree
        treeViewerCriteria = new Tree(searchTabFolder, SWT.SINGLE | SWT.BORDER);
        // The root item gets no data. Code elsewhere treats a null getData as the whole model, and
        // FindNode recognises the root by its 'Criteria' image.
        TreeItem criteriaTreeRoot = new TreeItem(treeViewerCriteria, SWT.DEFAULT);
        criteriaTreeRoot.setExpanded(true);
        criteriaTreeRoot.setText(RMWEclipsePlugin.getResourceString("clipper_criteria_label_no_colon")); // Text content of the root of the tree
        criteriaTreeRoot.setImage(imgRegistry.get("Criteria")); // Image content of the root of the tree
        critTreeContextMenu = createTreePopup(treeViewerCriteria);
        treeViewerCriteria.setMenu(critTreeContextMenu);
        treeViewerCriteria.addSelectionListener(treeViewerCriteriaListener);

        // 'Constructs' table with attached check-boxes
        constructsPane = new Composite(searchTabFolder, SWT.NONE);
        GridLayout constructsPaneLayout = new GridLayout();
        setThickLayout(constructsPaneLayout);
        constructsPaneLayout.verticalSpacing = 0;
        constructsPane.setLayout(constructsPaneLayout);
        constructsPane.setLayoutData(new GridData(GridData.FILL_BOTH));
        // SWT.CHECK gives every construct row a check box. The checks mirror the ENTITY children
        // of gCriterion.
        tblConstructs = new Table(constructsPane, SWT.BORDER | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL);
        GridData tblConstructsGd = new GridData(GridData.FILL_BOTH);
        tblConstructsGd.heightHint = convertHeightInCharsToPixels(17);
        tblConstructs.setLayoutData(tblConstructsGd);
        tblConstructs.addSelectionListener(constructsListener);
        Composite constrButtonArea = new Composite(constructsPane, SWT.BORDER);
        GridLayout constrButtonAreaLayout = new GridLayout();
        setThickLayout(constrButtonAreaLayout);
        constrButtonAreaLayout.numColumns = 2;
        constrButtonArea.setLayout(constrButtonAreaLayout);
        constrButtonArea.setLayoutData(new GridData(GridData.FILL_BOTH));
        btnConstructsOK = new Button(constrButtonArea, SWT.PUSH);
        btnConstructsOK.setLayoutData(new GridData(GridData.FILL_BOTH));
        btnConstructsOK.setText(RMWEclipsePlugin.getResourceString("clipper_OK"));
        btnConstructsOK.setEnabled(false);
        btnConstructsOK.addSelectionListener(btnConstructsListener);
        btnConstructsCancel = new Button(constrButtonArea, SWT.PUSH);
        btnConstructsCancel.setLayoutData(new GridData(GridData.FILL_BOTH));
        btnConstructsCancel.setText(RMWEclipsePlugin.getResourceString("clipper_cancel"));
        btnConstructsCancel.setEnabled(false);
        btnConstructsCancel.addSelectionListener(constructsCancelListener);

        // 'Condition' armature
        Composite conditionPane = new Composite(searchTabFolder, SWT.NONE);
        conditionPane.setLayout(new GridLayout());
        conditionPane.setLayoutData(new GridData(GridData.FILL_BOTH));

        Composite conditionSelectionPane = new Composite(conditionPane, SWT.NONE);
        GridLayout conditionSelectionPaneLayout = new GridLayout();
        conditionSelectionPaneLayout.numColumns = 2;
        conditionSelectionPane.setLayout(conditionSelectionPaneLayout);
        conditionSelectionPane.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label appliesLabel = new Label(conditionSelectionPane, SWT.CENTER);
        appliesLabel.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        appliesLabel.setFont(font);
        appliesLabel.setText(RMWEclipsePlugin.getResourceString("clipper_condition_applies_to"));
        cmbCondition = new Combo(conditionSelectionPane, SWT.DROP_DOWN | SWT.READ_ONLY);
        cmbCondition.setLayoutData(new GridData(GridData.FILL_BOTH));
        cmbCondition.add(RMWEclipsePlugin.getResourceString("clipper_condition_attrs"));
        cmbCondition.add(RMWEclipsePlugin.getResourceString("clipper_condition_rels"));
        cmbCondition.addSelectionListener(ConditionComboListener);

        grpCondition = new Group(conditionPane, SWT.SHADOW_ETCHED_IN);
        GridLayout condTypeLayout = new GridLayout();
        condTypeLayout.numColumns = 2;
        grpCondition.setLayout(condTypeLayout);
        grpCondition.setLayoutData(new GridData(GridData.FILL_BOTH));
        grpCondition.setText(RMWEclipsePlugin.getResourceString("clipper_condition_reltype"));

        // Tables for attributes and relationships
        condTablePane = new Composite(grpCondition, SWT.NONE);
        condTableStackLayout = new StackLayout();
        condTablePane.setLayout(condTableStackLayout);
        condTablePane.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Both halves of the 'Condition' group stay hidden until EnableConditionPane, that is
        // until an edit starts from the sentence pane.
        condTablePane.setVisible(false);
        tblConditionRels = new Table(condTablePane, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        tblConditionRels.setLayoutData(new GridData(GridData.FILL_BOTH));
        tblConditionRels.addSelectionListener(tblConditionListener);
        tblConditionAttrs = new Table(condTablePane, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        tblConditionAttrs.setLayoutData(new GridData(GridData.FILL_BOTH));
        tblConditionAttrs.addSelectionListener(tblConditionListener);
        // Relationships are on top at first, matching DisplayConditionDialog, which selects the
        // relationship entry of cmbCondition unless an attribute is being edited.
        condTableStackLayout.topControl = tblConditionRels;

        // Right part of 'Condition' tab
        condTypePane = new Composite(grpCondition, SWT.NONE);
        condStackLayout = new StackLayout();
        condTypePane.setLayout(condStackLayout);
        condTypePane.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        condTypePane.setVisible(false);
        // This part uses 'StackLayout' to hold the next panes of controls
        operationsPane = new Composite(condTypePane, SWT.NONE);
        operationsPane.setLayout(new GridLayout());
        operationsPane.setLayoutData(new GridData(GridData.FILL_BOTH));
        Composite operationsComboPane = new Composite(operationsPane, SWT.NONE);
        GridLayout operationsPaneLayout = new GridLayout();
        setThickLayout(operationsPaneLayout);
        operationsPaneLayout.numColumns = 2;
        operationsComboPane.setLayout(operationsPaneLayout);
        operationsComboPane.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label operationsLabel = new Label(operationsComboPane, SWT.CENTER);
        operationsLabel.setLayoutData(new GridData(GridData.FILL_VERTICAL));
        operationsLabel.setFont(font);
        operationsLabel.setText(RMWEclipsePlugin.getResourceString("clipper_condition_operations"));
        // The combo is editable, but its entries come from HandleConditionTableSelection according
        // to the attribute type.
        cmbOperations = new Combo(operationsComboPane, SWT.DROP_DOWN);
        cmbOperations.setLayoutData(new GridData(0));
        // Values are typed one per line. btnConditionListener splits the text on line breaks and
        // makes a VALUE element for each non-blank line.
        textOperations = new Text(operationsPane, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        textOperations.setLayoutData(new GridData(GridData.FILL_BOTH));

        valuePane = new Composite(condTypePane, SWT.NONE);
        valuePane.setLayout(new GridLayout());
        valuePane.setLayoutData(new GridData(GridData.FILL_BOTH));
        Group grpValue = new Group(valuePane, SWT.SHADOW_ETCHED_IN);
        grpValue.setLayout(new GridLayout());
        grpValue.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        grpValue.setText(RMWEclipsePlugin.getResourceString("clipper_condition_attr_value"));
        // Radio pair for Boolean attributes. OK stores 'True' or 'False' as the Op of the ATTR
        // element and adds no VALUE children.
        btnCondAttrYes = new Button(grpValue, SWT.RADIO);
        btnCondAttrYes.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        btnCondAttrYes.setSelection(true);
        btnCondAttrYes.setText(RMWEclipsePlugin.getResourceString("clipper_condition_attr_value_yes"));
        btnCondAttrNo = new Button(grpValue, SWT.RADIO);
        btnCondAttrNo.setText(RMWEclipsePlugin.getResourceString("clipper_condition_attr_value_no"));
        btnCondAttrNo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        relEntityTypePane = new Composite(condTypePane, SWT.NONE);
        relEntityTypePane.setLayout(new GridLayout());
        relEntityTypePane.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label typeLabel = new Label(relEntityTypePane, SWT.LEFT);
        typeLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        typeLabel.setFont(font);
        typeLabel.setText(RMWEclipsePlugin.getResourceString("clipper_condition_rel_entity_type"));
        tblEntityType = new Table(relEntityTypePane, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        tblEntityType.setLayoutData(new GridData(GridData.FILL_BOTH));

        relRefersPane = new Composite(condTypePane, SWT.NONE);
        GridLayout relRefersPaneLayout = new GridLayout();
        setThickLayout(relRefersPaneLayout);
        relRefersPaneLayout.numColumns = 2;
        relRefersPane.setLayout(relRefersPaneLayout);
        relRefersPane.setLayoutData(new GridData(GridData.FILL_BOTH));
        Label refersLabel = new Label(relRefersPane, SWT.LEFT);
        refersLabel.setLayoutData(new GridData(SWT.BEGINNING));
        refersLabel.setFont(font);
        refersLabel.setText(RMWEclipsePlugin.getResourceString("clipper_condition_rel_refers_to"));
        // Holds a single entry, the description of the far-end entity of the selected named
        // relationship.
        cmbRefers = new Combo(relRefersPane, SWT.DROP_DOWN);
        cmbRefers.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // Negation is always last
        btnConditionNegation = new Button(conditionPane, SWT.CHECK);
        btnConditionNegation.setLayoutData(new GridData(SWT.BEGINNING));
        btnConditionNegation.setText(RMWEclipsePlugin.getResourceString("clipper_condition_relneg"));

        Composite condButtonArea = new Composite(conditionPane, SWT.NONE);
        GridLayout condButtonAreaLayout = new GridLayout();
        setThickLayout(condButtonAreaLayout);
        condButtonAreaLayout.numColumns = 2;
        condButtonArea.setLayout(condButtonAreaLayout);
        condButtonArea.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        btnConditionOK = new Button(condButtonArea, SWT.PUSH);
        btnConditionOK.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        btnConditionOK.setText(RMWEclipsePlugin.getResourceString("clipper_OK"));
        btnConditionOK.setEnabled(false);
        btnConditionOK.addSelectionListener(btnConditionListener);
        btnConditionCancel = new Button(condButtonArea, SWT.PUSH);
        btnConditionCancel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        btnConditionCancel.setText(RMWEclipsePlugin.getResourceString("clipper_cancel"));
        btnConditionCancel.setEnabled(false);
        btnConditionCancel.addSelectionListener(conditionCancelListener);

        // Tab order fixes the indexes used with setSelection: 0 is 'Criteria', 1 is 'Constructs'
        // and 2 is 'Condition'.
        setTabItem(searchTabFolder, "clipper_search_tabs_general").setControl(treeViewerCriteria);
        setTabItem(searchTabFolder, "clipper_search_tabs_constructs").setControl(constructsPane);
        setTabItem(searchTabFolder, "clipper_search_tabs_condition").setControl(conditionPane);

        SashForm sashFormHorizontal = new SashForm(sashFormVertical, SWT.VERTICAL);

        criterionPane = new Composite(sashFormHorizontal, SWT.NONE);
        criterionPane.setLayoutData(new GridData(GridData.FILL_BOTH));
        criterionLayout = new StackLayout();
        criterionPane.setLayout(criterionLayout);

        criterionPaneGeneral = new Composite(criterionPane, SWT.NONE);
        GridLayout criterionPaneLayout = new GridLayout();
        setThickLayout(criterionPaneLayout);
        criterionPaneGeneral.setLayout(criterionPaneLayout);
        criterionPaneGeneral.setLayoutData(new GridData(GridData.FILL_BOTH));
        criterionPaneGeneral.setBackground(cm.getColor(new RGB(0, 84, 227)));
        Label criterionPaneGeneralCaption = new Label(criterionPaneGeneral, SWT.CENTER);
        criterionPaneGeneralCaption.setText(RMWEclipsePlugin.getResourceString("clipper_criterion_pane_caption"));
        criterionPaneGeneralCaption.setBackground(cm.getColor(new RGB(0, 84, 227)));
        criterionPaneGeneralCaption.setForeground(cm.getColor(new RGB(255, 255, 255)));

        tblQuery = new Table(criterionPaneGeneral, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
        tblQuery.setLayoutData(new GridData(GridData.FILL_BOTH));
        tableColumn = new TableColumn(tblQuery, SWT.LEFT);
        // Column 0 is kept at zero width; rows put their text into column 1 with setText(1, ...).
        tableColumn.setWidth(0);
        tableColumn1 = new TableColumn(tblQuery, SWT.LEFT);

        // One listener takes move, exit and release events and works out the row from the mouse
        // position itself.
        tblQuery.addListener(SWT.MouseMove, CriterionPaneListener);
        tblQuery.addListener(SWT.MouseUp, CriterionPaneListener);
        tblQuery.addListener(SWT.MouseExit, CriterionPaneListener);

        critContextMenu = createEditPopup(tblQuery);
        tblQuery.setMenu(critContextMenu);

        criterionLayout.topControl = criterionPaneGeneral;

        descriptionPane = new Composite(sashFormHorizontal, SWT.NONE);
        GridLayout descriptionPaneLayout = new GridLayout();
        setThickLayout(descriptionPaneLayout);
        descriptionPane.setLayout(descriptionPaneLayout);
        descriptionPane.setLayoutData(new GridData(GridData.FILL_BOTH));
        descriptionPane.setBackground(cm.getColor(new RGB(0, 84, 227)));
        Label descriptionPaneCaption = new Label(descriptionPane, SWT.CENTER);
        descriptionPaneCaption.setText(RMWEclipsePlugin.getResourceString("clipper_description_pane_caption"));
        descriptionPaneCaption.setBackground(cm.getColor(new RGB(0, 84, 227)));
        descriptionPaneCaption.setForeground(cm.getColor(new RGB(255, 255, 255)));

        textDescription = new Text(descriptionPane, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
        textDescription.setLayoutData(new GridData(GridData.FILL_BOTH));
        // Every key release stores the text as an unsaved description and enables Save.
        textDescription.addKeyListener(textDescriptionKeyListener);
        textDescription.setBackground(cm.getColor(new RGB(255, 255, 255)));

        searchTabFolder.addSelectionListener(tabListener);

        // Create group for scope definition
        grpScope = new Group(parent, SWT.SHADOW_ETCHED_IN);
        GridLayout grpScopeLayout = new GridLayout();
        grpScopeLayout.numColumns = 3;
        grpScope.setLayout(grpScopeLayout);
        grpScope.setLayoutData(new GridData(GridData.FILL_BOTH));
        grpScope.setText(RMWEclipsePlugin.getResourceString("clipper_scope"));
        btnWorkspace = new Button(grpScope, SWT.RADIO);
        btnWorkspace.setLayoutData(new GridData(GridData.FILL_BOTH));
        btnWorkspace.setText(RMWEclipsePlugin.getResourceString("clipper_scope_workspace"));
        btnWorkspace.setSelection(true);
        btnSelResources = new Button(grpScope, SWT.RADIO);
        btnSelResources.setLayoutData(new GridData(GridData.FILL_BOTH));
        btnSelResources.setText(RMWEclipsePlugin.getResourceString("clipper_scope_selected_resources"));
        btnEnclProjects = new Button(grpScope, SWT.RADIO);
        btnEnclProjects.setLayoutData(new GridData(GridData.FILL_BOTH));
        btnEnclProjects.setText(RMWEclipsePlugin.getResourceString("clipper_scope_enclosing_projects"));
        // setControl gets only the top composite, although the sash and the scope group are
        // created as separate children of parent.
        setControl(control);
        // Populate the data
        selectModelFromSelection();    // Auto-selects current model
        setModelNode(); // loads hcModel
        // setModelNode must run first: the tree needs nodeModel, the constructs table needs
        // hcModel, and setScopeInformation compares file types with the model now selected in the
        // combo.
        PopulateCriteriaTree(RMWEclipsePlugin.getResourceString("clipper_search_tabs_general"),
                nodeModel, criteriaTreeRoot);
        PopulateConstructsTable();
        setScopeInformation();
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.search.ui.ISearchPage#performAction()
     */
    public boolean performAction() {
        // The selected radio decides the scope. The workspace button starts selected, so one of
        // the three branches applies.
        if (btnWorkspace.getSelection()) {
            SearchScope = SearchQueryData.SCOPE_WORKSPACE;
            strScopeDescription = RMWEclipsePlugin.getResourceString("clipper_scope_workspace");
        }
        else if (btnSelResources.getSelection()) {
            SearchScope = SearchQueryData.SCOPE_SELECTED_RESOURCES;
            strScopeDescription = RMWEclipsePlugin.getResourceString("clipper_scope_selected_resources");
        }
        else if (btnEnclProjects.getSelection()) {
            SearchScope = SearchQueryData.SCOPE_ENCLOSING_PROJECTS;
            strScopeDescription = RMWEclipsePlugin.getResourceString("clipper_scope_enclosing_projects");
        }

        // gCriterion is non-null here, because Search is enabled only after
        // selectTreeViewerCriteria has set it.
        searchQueryData.Criterion = gCriterion;
        searchQueryData.SearchScope = SearchScope;
        searchQueryData.ScopeDescription = strScopeDescription;
        searchQueryData.ModelNode = nodeModel;
        searchQueryData.HcModel = hcModel;
        searchQueryData.SelectedResources = arrSelectedResources;
        searchQueryData.ProjectData = (SearchQueryData.ProjectInformation[])
                arrProjectData.toArray(new SearchQueryData.ProjectInformation[arrProjectData.size()]);
        // The query is described by the Name attribute of the selected criterion or folder.
        searchQueryData.QueryDescription = gCriterion.getAttributes().getNamedItem("Name").getNodeValue();
        // A folder search gets no attribute list. For a criterion, AddAvailableAttributes builds a
        // list that starts with the five positional attributes and adds the model attributes its
        // entities share.
        if (gCriterion.getNodeName().equalsIgnoreCase("Folder"))
            searchQueryData.Attributes = null;
        else {
            searchQueryData.Attributes = new ArrayList<String>();
            AddAvailableAttributes(searchQueryData.Attributes);
        }

        // Make search result view visible
        NewSearchUI.activateSearchResultView();

        // Run query
        ClipperSearchQuery wsJob = new ClipperSearchQuery(searchQueryData);
        // The query is created before DoSave. DoSave then swaps the clone passed as Criterion into
        // the document as the stored node and leaves a fresh clone in gCriterion for further
        // edits.
        NewSearchUI.runQuery(wsJob);

        // Save xml search criteria structure
        DoSave();

        return true;
    }

    /**
     * Returns the search page's container.
     * @return the container
     */
    private ISearchPageContainer getContainer() {
        return scontainer;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.search.ui.ISearchPage#setContainer(org.eclipse.search.ui.ISearchPageContainer)
     */
    public void setContainer(ISearchPageContainer container) {
        // Must be called before createControl, because getSelection and setVisible read
        // scontainer.
        scontainer = container;
    }

    /**
     * Reads HCModel, the hypercode information object with the model information
     */
    final void setModelNode() {
        // Keeping the old MODEL node lets the copy buffer be dropped when another model is chosen.
        Node previousModel = nodeModel;
        nodeModel = null;
        // Stored in the static field so that the next page starts on this model.
        hcModelName = cmbModel.getText();
        Locale currentLocale = RMWEclipsePlugin.getDefault().getResourceBundle().getLocale();
        String language = currentLocale.getLanguage();

        try {
            // HCOpenModel gives the model object used for entities and attributes. The same combo
            // text selects the MODEL element of the criteria file; a model with no MODEL element
            // leaves nodeModel null, and PopulateCriteriaTree then logs and stops.
            hcModel = HCEngine.HCOpenModel(cmbModel.getText());
            nodeModel = XPathAPI.selectSingleNode(hcSearchDocument, "//MODEL[@Name='" + cmbModel.getText() + "']");
            String strRMWPath = RMWEclipsePlugin.getDefault().getRMWPath() + "/Model/HyperCode/";
            // The model description is read from Model/HyperCode/<model>.xml under the RMW path
            // and parsed with that directory as base URI.
            InputStream is = new FileInputStream(strRMWPath + cmbModel.getText() + ".xml");
            DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
            dfactory.setNamespaceAware(true);
            DocumentBuilder dbuilder = dfactory.newDocumentBuilder();
            try {
                hcModelDocument = dbuilder.parse(is, new File(strRMWPath).toURI().toString());
            } finally {
                is.close(); // don't forget to close the file input stream
            }
            // Compares node identity. Selecting the same model returns the same MODEL node, so
            // only a real model change clears copyNode.
            if (previousModel != nodeModel && copyNode != null)
                copyNode = null;

            // Only en, ja and ko have language directories. Other languages give an empty path
            // segment, so no language file is found and languageModel is cleared.
            String languageFile = RMWEclipsePlugin.getDefault().getRMWPath() + "/Language/" +
                    (language.equalsIgnoreCase("en") ? "Eng" :
                     language.equalsIgnoreCase("ja") ? "Jpn" :
                     language.equalsIgnoreCase("ko") ? "Kor" : "") + "/" + cmbModel.getText() + ".xrc";
            File lFile = new File(languageFile);
            if (lFile.exists()) {
                is = new FileInputStream(languageFile);
                try {
                    languageModel = dbuilder.parse(is);
                } finally {
                    is.close();
                }
            }
            else languageModel = null;
        } catch (Exception e) {
            // A failure is only logged. Fields assigned before it keep their new values, and
            // nodeModel stays null if the MODEL lookup was not reached.
            RMWEclipsePlugin.log("ClipperSearchPage failed in setModelNode: ", e);
        }
    }

    /**
     * Prepares main HCSearch.xml
     */
    private void setSearchXmlDoc() {
        // The working copy lives in <state location>/Clipper/HCSearch.xml.
        String strMetaPath = RMWEclipsePlugin.getDefault().getStateLocation().toOSString();
        String strRMWPath = RMWEclipsePlugin.getDefault().getRMWPath();
        String strSourse = strMetaPath + "/Clipper/HCSearch.xml";
        File FileFrom = new File(strSourse);
        Locale currentLocale = RMWEclipsePlugin.getDefault().getResourceBundle().getLocale();
        String language = currentLocale.getLanguage();

        try {
            // Copy the template search structure if there is none yet
            if (!FileFrom.exists()) {
                // On first use the template and its DTD are copied from the RMW installation into
                // the same state folder.
                RMWUtil.copyFile(strRMWPath + "/Templates/HCSearch.xml", strSourse);
                RMWUtil.copyFile(strRMWPath + "/Templates/HCSearch.dtd", strMetaPath + "/Clipper/HCSearch.dtd");
                FileFrom = new File(strSourse);
            }
            // Parsed once per page instance; later calls keep the in-memory document together with
            // its unsaved changes.
            if (hcSearchDocument == null) {
                InputStream is = new FileInputStream(strSourse);
                DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
                dfactory.setNamespaceAware(true);
                DocumentBuilder dbuilder = dfactory.newDocumentBuilder();
                try {
                    hcSearchDocument = dbuilder.parse(is, FileFrom.toURI().toString());
                } finally {
                    is.close();
                }
                strSearchDocFileName = strSourse;

                // Unlike setModelNode, an unknown language falls back to the English directory
                // here.
                String languageFile = strRMWPath +  "/Language/" +
                        (language.equalsIgnoreCase("en") ? "Eng" :
                         language.equalsIgnoreCase("ja") ? "Jpn" :
                         language.equalsIgnoreCase("ko") ? "Kor" : "Eng") + "/HCSearch.xrc";
                FileFrom = new File(languageFile);
                if (FileFrom.exists()) {
                    is = new FileInputStream(languageFile);
                    try {
                        languageDoc = dbuilder.parse(is);
                    } finally {
                        is.close();
                    }
                }

                // Localized captions overwrite the Name and Description of system nodes in memory,
                // so SaveSearchDoc writes the localized names to the file.
                setLanguageNames(hcSearchDocument);
            }
        } catch (Exception e) {
            RMWEclipsePlugin.log("ClipperSearchPage setSearchXmlDoc failed: ", e);
        }
    }

    /**
     * Every FOLDER and CRITERION needs a System attribute, because it is read without a null
     * check. For each node marked System='true', the language element whose name equals the node's
     * current Name supplies caption for Name and description for Description, each only when both
     * attributes exist. Example: a system folder F with an entry folder name='F' caption='G' is
     * renamed G. RestoreDefaults runs the same mapping on the template so that names compare
     * equal.
     */
    private void setLanguageNames(Document doc) {
        if (doc == null)
            return;

        try {
            NodeList xFolders = XPathAPI.selectNodeList(doc, "//FOLDER");
            if (xFolders != null) {
                for (int i = 0; i < xFolders.getLength(); i++) {
                    Node xFolder = xFolders.item(i); // Get a criteria folder
                    if (xFolder.getAttributes().getNamedItem("System").getNodeValue().equalsIgnoreCase("true")) {
                        String name = xFolder.getAttributes().getNamedItem("Name").getNodeValue();
                        if (languageDoc != null) {
                            // The name goes into the XPath literal as it stands; a name that
                            // breaks the expression raises a TransformerException, which ends the
                            // whole pass silently.
                            Node node = XPathAPI.selectSingleNode(languageDoc, "//folder[@name='" + name + "']");
                            if (node != null) {
                                Node Attr = node.getAttributes().getNamedItem("caption");
                                Node OldAttr = xFolder.getAttributes().getNamedItem("Name");
                                if (Attr != null && OldAttr != null) {
                                    OldAttr.setNodeValue(Attr.getNodeValue());
                                }
                                Attr = node.getAttributes().getNamedItem("description");
                                OldAttr = xFolder.getAttributes().getNamedItem("Description");
                                if (Attr != null && OldAttr != null) {
                                    OldAttr.setNodeValue(Attr.getNodeValue());
                                }
                            }
                        }
                    }
                }
            }
            // Same pass for criteria, matched against criterion elements of the language file.
            NodeList xCriterions = XPathAPI.selectNodeList(doc, "//CRITERION");
            if (xCriterions != null) {
                for (int i = 0; i < xCriterions.getLength(); i++) {
                    Node xCriterion = xCriterions.item(i); // Get a criterion
                    if (xCriterion.getAttributes().getNamedItem("System").getNodeValue().equalsIgnoreCase("true")) {
                        String name = xCriterion.getAttributes().getNamedItem("Name").getNodeValue();
                        if (languageDoc != null) {
                            Node node = XPathAPI.selectSingleNode(languageDoc, "//criterion[@name='" + name + "']");
                            if (node != null) {
                                Node Attr = node.getAttributes().getNamedItem("caption");
                                Node OldAttr = xCriterion.getAttributes().getNamedItem("Name");
                                if (Attr != null && OldAttr != null) {
                                    OldAttr.setNodeValue(Attr.getNodeValue());
                                }
                                Attr = node.getAttributes().getNamedItem("description");
                                OldAttr = xCriterion.getAttributes().getNamedItem("Description");
                                if (Attr != null && OldAttr != null) {
                                    OldAttr.setNodeValue(Attr.getNodeValue());
                                }
                            }
                        }
                    }
                }
            }
        } catch (TransformerException e) {
        }
    }

    /*
     *  Uses the model extension to preselect a model
     */
    private void selectModelFromSelection() {
        // For a text selection the active editor's file is tried; for a structured selection each
        // element is tried in order. The first file whose extension maps through
        // RMWUtil.getObjectType to a name in the combo selects that model. Otherwise the model
        // used last is selected, or else the first entry.
        ISelection selection = getSelection();
        if ((selection != null) && !selection.isEmpty()) {
            if (selection instanceof ITextSelection) {
                IWorkbenchPart part = null;
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                if (page != null) {
                    part = page.getActivePart();
                }
                if (part != null && part instanceof IEditorPart) {
                    IEditorPart editor = (IEditorPart) part;
                    if (editor != null) {
                        IEditorInput eInput = editor.getEditorInput();
                        if (eInput instanceof IFileEditorInput) {
                            String strFileName = ((IFileEditorInput) eInput).getFile().getName();
                            // The extension is passed with its dot, for example '.x' for a file
                            // named 'a.x'; a name without a dot selects nothing.
                            int dot = strFileName.lastIndexOf('.');
                            strFileName = dot != -1 ? RMWUtil.getObjectType(strFileName.substring(dot)) : null;
                            if (strFileName != null) {
                                int intSelection = cmbModel.indexOf(strFileName);
                                if (intSelection != -1) {
                                    cmbModel.select(intSelection);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            else if (selection instanceof IStructuredSelection) {
                Iterator iterator = ((IStructuredSelection) selection).iterator();
                while (iterator.hasNext()) {
                    Object o = iterator.next();
                    String strFileName = null;
                    if (o instanceof IRMWElement) {
                        // An IRMWElement wraps a resource. Other objects are named through the
                        // project provider that claims them, and objects no provider claims are
                        // skipped.
                        strFileName = RMWModel.getRMWModel().getResourceName(((IRMWElement) o).getResource());
                    }
                    else {
                        IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(o);
                        if (provider != null)
                            strFileName = provider.getResourceName(o);
                    }
                    if (strFileName == null)
                        continue;
                    int indx = strFileName.lastIndexOf('.');
                    strFileName = indx != -1 ? RMWUtil.getObjectType(strFileName.substring(indx)) : null;
                    int intSelection = strFileName != null ? cmbModel.indexOf(strFileName) : -1;
                    if (intSelection != -1) {
                        cmbModel.select(intSelection);
                        return;
                    }
                }
            }
        }
        // Fallback: the static hcModelName, kept from the previous page, or index 0 when that name
        // is not in the list.
        int indx = cmbModel.indexOf(hcModelName);
        if (indx != -1)
            cmbModel.select(indx);
        else
            cmbModel.select(0);
    }

    /**
     * Sets search scope information
     */
    final void setScopeInformation() {
        ISelection selection = getSelection();
        // A selection that is neither a text nor a structured selection leaves both scope buttons
        // and arrSelectedResources as they were.
        if ((selection != null) && !selection.isEmpty()) {
            if (selection instanceof ITextSelection) {
                // For a text selection only the active editor's file can be in scope, and only
                // when its type equals the selected model. 'Selected resources' and 'Enclosing
                // projects' are enabled together only when that file qualifies.
                arrSelectedResources = new ArrayList();
                IWorkbenchPart part = null;
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                if (page != null)
                    part = page.getActivePart();

                if (part != null && part instanceof IEditorPart) {
                    IEditorPart editor = (IEditorPart) part;
                    if (editor != null) {
                        IEditorInput eInput = editor.getEditorInput();
                        if (eInput instanceof IFileEditorInput) {
                            String strFileName = ((IFileEditorInput) eInput).getFile().getName();
                            if (strFileName.lastIndexOf('.') != -1 && cmbModel.getText().equals(
                                    RMWUtil.getObjectType(strFileName.substring(strFileName.lastIndexOf('.'))))) {
                                arrSelectedResources.add(((IFileEditorInput) eInput).getFile());
                            }
                        }
                    }
                }
                if (arrSelectedResources.size() != 0) {
                    btnSelResources.setEnabled(true);
                    btnEnclProjects.setEnabled(true);
                }
                else {
                    btnSelResources.setEnabled(false);
                    btnEnclProjects.setEnabled(false);
                }
            }
            else if (selection instanceof IStructuredSelection) {
                Iterator iterator = ((IStructuredSelection) selection).iterator();
                arrSelectedResources = new ArrayList();
                while (iterator.hasNext()) {
                    Object o = iterator.next();
                    if (o instanceof IRMWElement) {
                        Object file = ((IRMWElement) o).getResource();
                        String strFileName = RMWModel.getRMWModel().getResourceName(file);
                        // The dot test uses indexOf, but the extension taken is the text from the
                        // last dot on.
                        if (strFileName != null
                                && strFileName.indexOf('.') != -1
                                && cmbModel.getText().equals(
                                        RMWUtil.getObjectType(strFileName.substring(strFileName.lastIndexOf('.')))))
                            arrSelectedResources.add(file);
                    }
                    else {
                        IProjectInfoProvider provider = RMWModel.getRMWModel().getProjectProvider(o);
                        if (provider != null) {
                            String strFileName = provider.getResourceName(o);
                            if (strFileName != null
                                    && strFileName.indexOf('.') != -1
                                    && cmbModel.getText().equals(
                                            RMWUtil.getObjectType(strFileName.substring(strFileName.lastIndexOf('.')))))
                                arrSelectedResources.add(o);
                        }
                    }
                }
                // 'Enclosing projects' stays enabled for any non-empty structured selection, even
                // when no file matched the model.
                if (arrSelectedResources.size() != 0) {
                    btnSelResources.setEnabled(true);
                }
                else {
                    btnSelResources.setEnabled(false);
                }
                btnEnclProjects.setEnabled(true);
                return;
            }
        }
        else {
            // An empty selection leaves only the workspace scope, and arrSelectedResources keeps
            // its previous value, null at first.
            btnSelResources.setEnabled(false);
            btnEnclProjects.setEnabled(false);
        }
    }

    /**
     * Fills in model combobox with models defined in the global options
     * @return array of model names
     */
    private ArrayList PopulateModelList() {
        // Each element child of the HyperCode CASE's Model LIST contributes its NAME attribute;
        // text nodes and empty names are skipped. The list is sorted case-insensitively, so 'b',
        // 'A', 'c' become 'A', 'b', 'c'.
        ArrayList arrModels = new ArrayList();
        try {
            Document globalOptionsDoc = RMWGlobalOptions.getDocument();
            Node xModel = XPathAPI.selectSingleNode(globalOptionsDoc, "//CASE[@ID=\'HyperCode\']/LIST[@NAME=\'Model\']").getFirstChild();
            while (xModel != null) {
                if (xModel instanceof Element) {
                    String strModelName = xModel.getAttributes().getNamedItem("NAME").getNodeValue();
                    if (!strModelName.equals(""))
                        arrModels.add(strModelName);
                }
                xModel = xModel.getNextSibling();
            }
            Collections.sort(arrModels, new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((String) o1).compareToIgnoreCase((String) o2);
                }
            });
            // Sorted list returned on success.
            return arrModels;
        } catch (LegacyException e) {
            RMWEclipsePlugin.log("ClipperSearchPage PopulateModelCombo failed: ", e);
        } catch (TransformerException e) {
            RMWEclipsePlugin.log("ClipperSearchPage PopulateModelCombo failed: ", e);
        }

        // After a logged failure, the names collected so far are returned, possibly none, and the
        // combo offers only those.
        return arrModels;
    }

    /**
     * Reads in model's constructs. Fills in the 'Constructs' tab with HCModel information
     */
    final void PopulateConstructsTable() {
        // Rows follow entity descriptions in case-insensitive order, each holding the entity name
        // as data. The table-level map from name to row index lets MarkSelectedConstruct find a
        // row; an entity sorted third gets the string '2'. Rows start grayed, because the checks
        // are read-only until the entities row of a criterion is clicked.
        try {
            clearTable(tblConstructs);
            RCollection hcEntities = hcModel.getEntities();
            ArrayList arrCstrEnts = SortConstructs(hcEntities);
            for (int i = 0; i < hcEntities.Count(); i++) {
                TableItem tableItem = new TableItem(tblConstructs, SWT.DEFAULT, i);
                tableItem.setText(((HCEntity)arrCstrEnts.get(i)).getDescription());
                tableItem.setData(((HCEntity)arrCstrEnts.get(i)).getName());
                tableItem.setGrayed(true);
                tblConstructs.setData(((HCEntity)arrCstrEnts.get(i)).getName(), String.valueOf(i));
            }
        } catch (HCException e) {
            RMWEclipsePlugin.log("ClipperSearchPage failed building treeViewerCriteria: ", e);
        }
    }

    /**
     * Builds the 'Criteria' tree. Reads XML from HCSearch.xml
     * @param strCaption  caption of the search tab
     * @param nodeRoot  the root node
     * @param treeItemRoot  the tree root
     */
    final void PopulateCriteriaTree(String strCaption, Node nodeRoot, TreeItem treeItemRoot) {
        // Checks nodeModel even when nodeRoot is the MODEL of a linked document; without a MODEL
        // element in the criteria file the tree stays empty.
        if (nodeModel == null) {
            RMWEclipsePlugin.log("ClipperSearchPage failed building treeViewerCriteria: Could not find model name");
            return;
        }
        try {
            // The 'General' tab caption stands for an empty Category, so only nodes with
            // Category="" are listed; any other caption is matched literally. Link folders, with
            // Category 'Link', are left for the third pass.
            NodeList xFolders = XPathAPI.selectNodeList(nodeRoot, "./FOLDER[@Category=\"" + (strCaption.equals(RMWEclipsePlugin.getResourceString("clipper_search_tabs_general")) ? "" : strCaption) + "\"]");
            if (xFolders != null) { // Read in all folders
                // Folders are sorted by Name, and each is filled recursively before its next
                // sibling is added.
                ArrayList objList =  SortCriteria(xFolders);
                for (int i = 0; i < objList.size(); i++) {
                    Node xFolder = (Node) objList.get(i);
                    String strText = xFolder.getAttributes().getNamedItem("Name").getNodeValue();
                    TreeItem treeItem = new TreeItem(treeItemRoot, SWT.DEFAULT);
                    treeItem.setText(strText);
                    treeItem.setData(xFolder);
                    treeItem.setImage(imgRegistry.get("FldrClosed"));
                    treeItem.setExpanded(false);
                    PopulateCriteriaTree(strCaption, xFolder, treeItem);
                }
            }
            // Criteria follow all folders, so every level shows folders first and then criteria,
            // each group in name order.
            NodeList xCriterions = XPathAPI.selectNodeList(nodeRoot, "./CRITERION[@Category=\"" + (strCaption.equals(RMWEclipsePlugin.getResourceString("clipper_search_tabs_general")) ? "" : strCaption) + "\"]");
            if (xCriterions != null) { // Read in all criteria
                ArrayList objList =  SortCriteria(xCriterions);
                for (int i = 0; i < objList.size(); i++) {
                    Node xCriterion = (Node) objList.get(i);
                    String strText = xCriterion.getAttributes().getNamedItem("Name").getNodeValue();
                    TreeItem treeItem = new TreeItem(treeItemRoot, SWT.DEFAULT);
                    treeItem.setText(strText);
                    treeItem.setData(xCriterion);
                    treeItem.setImage(imgRegistry.get("NewFile"));
                    treeItem.setExpanded(false);
                }
            }

            // Link folders come last under each parent. openLink parses the file named by the
            // folder and fills the item from the MODEL element of the current model in that file.
            xFolders = XPathAPI.selectNodeList(nodeRoot, "./FOLDER[@Category=\"Link\"]");
            if (xFolders != null) { // Read in all linked folders
                ArrayList objList =  SortCriteria(xFolders);
                for (int i = 0; i < objList.size(); i++) {
                    Node xFolder = (Node) objList.get(i);
                    String strText = xFolder.getAttributes().getNamedItem("Name").getNodeValue();
                    TreeItem treeItem = new TreeItem(treeItemRoot, SWT.DEFAULT);
                    treeItem.setText(strText);
                    treeItem.setData(xFolder);
                    treeItem.setImage(imgRegistry.get("NewLink"));
                    treeItem.setExpanded(false);
                    openLink(strCaption, strText, treeItem);
                }
            }
        } catch (TransformerException e) {
            RMWEclipsePlugin.log("ClipperSearchPage failed building treeViewerCriteria: ", e);
        }
    }

    /**
     * Puts the criterion or folder description into the 'Description' pane
     */
    final void SetCriterionDescription() {
        // An edited, unsaved description in strStoreCritDescr is shown in place of the node's
        // Description. A node without that attribute shows empty text, because the exception from
        // the missing item is caught.
        String strDescription;
        try {
            if (strStoreCritDescr == "")
                strDescription = gCriterion.getAttributes().getNamedItem("Description").getNodeValue();
            else strDescription = strStoreCritDescr; // if the description was edited
        } catch (Exception e) {
            strDescription = "";
        }
        textDescription.setText(strDescription);
    }

    /**
     * Builds the sentence in the 'Criteria' tab
     */
    private void FillCriteriaContent() {
        try {
            tableItemSelected = null;   // Used to manage the selection
            NodeList xList = XPathAPI.selectNodeList(gCriterion, "./ENTITY");
            // A criterion with no ENTITY yet shows a three-row prompt whose middle row carries
            // 'Entities', so clicking it opens the 'Constructs' tab.
            if (xList.getLength() == 0) {
                AddCriterionRow(0, RMWEclipsePlugin.getResourceString("clipper_click")); // Find
                AddCriterionRow(1, "    " + RMWEclipsePlugin.getResourceString("clipper_here"), "Entities");    // here
                AddCriterionRow(2, "    " + RMWEclipsePlugin.getResourceString("clipper_here_end")); // end
                tableColumn1.setWidth(convertWidthInCharsToPixels(65));
                return;
            }
            // Only the first top-level predicate is shown; COND, REL and ATTR are the predicate
            // element names.
            Node xPredicate = XPathAPI.selectSingleNode(gCriterion, "./COND|./REL|./ATTR");
            String strEntities = "";
            // Entity descriptions are joined as prose: one gives 'A', two give 'A and B', and
            // three give 'A, B, and C'.
            for (int i = 0; i < xList.getLength(); i++) {   // Displaying entities as list
                Node xeNode = xList.item(i);
                String strDescription = hcModel.getEntity(xeNode.getAttributes().getNamedItem("Name").getNodeValue())
                        .getDescription();
                if (i == 0)
                    strEntities = strDescription;
                else if (i == xList.getLength() - 1) {
                    if (xList.getLength() == 2)
                        strEntities += " and " + strDescription;
                    else strEntities += ", and " + strDescription;
                }
                else strEntities += ", " + strDescription;
            }
            strOffsetUnit = "    ";
            intRowNumber = 1;
            AddCriterionRow(0, "Find ");
            // Without a top-level predicate an 'All' row is added. Its data '+' is an add request
            // with an empty path, which the mouse handler resolves to gCriterion itself.
            if (xPredicate == null ||
                (!xPredicate.getNodeName().equalsIgnoreCase("COND") &&
                 !xPredicate.getNodeName().equalsIgnoreCase("REL") &&
                 !xPredicate.getNodeName().equalsIgnoreCase("ATTR")))

                AddCriterionRow(intRowNumber++, strOffsetUnit + "All", "+");

            AddCriterionRow(intRowNumber++, strOffsetUnit + strEntities, "Entities"); // To check the click() event it should have non-null Data
            // Predicates start two indent steps deep and take paths relative to gCriterion, such
            // as './REL'.
            if (xPredicate != null)
                PredicateQuery(xPredicate, "./" + xPredicate.getNodeName(), strOffsetUnit + strOffsetUnit);
            // Column width is the longest row in dialog characters plus ten border widths, so long
            // sentences scroll horizontally.
            tableColumn1.setWidth(convertWidthInCharsToPixels(strLongestRow.length()) + (tblQuery.getBorderWidth() * 10));
        } catch (TransformerException ex) {
            RMWEclipsePlugin.log("ClipperSearchPage FillCriteriaContent failed:", ex);
        } catch (HCException ex) {
            RMWEclipsePlugin.log("ClipperSearchPage FillCriteriaContent failed:", ex);
        } catch (Exception e) {
            RMWEclipsePlugin.log("ClipperSearchPage FillCriteriaContent failed:", e);
        }
    }

    /**
     * Recursively traces the predicate sentence in the criterion tree
     */
    private boolean PredicateQuery(Node xPredicate, String prefix, String strOffset) throws TransformerException, HCException {
        boolean bFinalResult = false;
        int i = 0;
        if (xPredicate.getNodeName().equalsIgnoreCase("COND")) {
            // An empty COND prints nothing and reports false, so its parent COND prints no
            // operator for it.
            if (xPredicate.getChildNodes().getLength() == 0) // no sub-predicates
                return false;
            Node xeNode = xPredicate.getFirstChild();
            boolean bIntermResult = false;
            i = 1;
            while (xeNode != null) {
                if ((xeNode instanceof Element)) {
                    // The COND's Type, such as 'AND', is printed before every child that follows
                    // one which produced rows, and is linked to the COND path itself.
                    if (bIntermResult) {
                        AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + xPredicate.getAttributes().getNamedItem("Type").getNodeValue(), prefix);
                    }
                    bIntermResult = PredicateQuery(xeNode, prefix + "/*[position()=" + i + "]", strOffset + strOffsetUnit + strOffsetUnit);
                    if (bIntermResult) {
                        if (!bFinalResult)
                            bFinalResult = true;
                        i++;
                    }
                }
                xeNode = xeNode.getNextSibling();
            }
            return bFinalResult;
        }
        else {
            if (xPredicate.getNodeName().equalsIgnoreCase("REL")) {
                // Display: 'which has (no) child <entity>'
                Node xEnt = XPathAPI.selectSingleNode(xPredicate, "./ENTITY");
                // A REL holds its target ENTITY and a sub-predicate; only the first sub-predicate
                // found is shown.
                Node xSubPredicate = XPathAPI.selectSingleNode(xPredicate, "./REL|./ATTR|./COND");
                String strRelName = xPredicate.getAttributes().getNamedItem("Name").getNodeValue();
                HCEntity eRel = hcModel.getEntity(xEnt.getAttributes().getNamedItem("Name").getNodeValue());
                String strEntDescription = eRel.getDescription();
                String strOp = xPredicate.getAttributes().getNamedItem("Op").getNodeValue();
                // The four structural relationships get fixed wording; any other name is a named
                // model relationship.
                if (strRelName.equalsIgnoreCase(":Child")) {
                    bFinalResult = true;
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + "which");
                    // The operator row carries the REL path, so clicking it opens the popup for
                    // the whole relationship. Op 'has' prints the positive form, and any other Op,
                    // such as 'has not', prints the negative.
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + (strOp.equalsIgnoreCase("has") ? "has a" : "has no") + " child ", prefix);
                    // With no sub-predicate an 'any' row is added whose '+' path lets the user add
                    // a condition on the related entity.
                    if (xSubPredicate == null)
                        AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + "any", "+" + prefix);
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + strEntDescription);
                }
                else if (strRelName.equalsIgnoreCase(":Contains")) {
                    bFinalResult = true;
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + "which");
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + (strOp.equalsIgnoreCase("has") ? "contains" : "does not contain"), prefix);
                    if (xSubPredicate == null)
                        AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + "any", "+" + prefix);
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + strEntDescription);
                }
                else if (strRelName.equalsIgnoreCase(":Parent")) {
                    bFinalResult = true;
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + "which");
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + (strOp.equalsIgnoreCase("has") ? "is child of" : "is not child of"), prefix);
                    if (xSubPredicate == null)
                        AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + "any", "+" + prefix);
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + strEntDescription);
                }
                else if (strRelName.equalsIgnoreCase(":IsNested")) {
                    bFinalResult = true;
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + "which");
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + (strOp.equalsIgnoreCase("has") ? "is nested in" : "is not nested in"), prefix);
                    if (xSubPredicate == null)
                        AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + "any", "+" + prefix);
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + strEntDescription);
                }
                else {
                    bFinalResult = true;
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + "which");
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + (strOp.equalsIgnoreCase("has") ? "has related" : "has no related"), prefix);
                    if (xSubPredicate == null)
                        AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + "any", "+" + prefix);
                    // A named relationship is stored as '.' plus an end name. The name without the
                    // dot looks up that end on the target entity, and the description of its
                    // spouse end is shown.
                    AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + (eRel.getRelEnd(strRelName.substring(1)).getSpouse().getDescription()));
                }
                if (xSubPredicate != null) {
                    // The sub-predicate path extends the REL path by element name, so './REL'
                    // becomes './REL/ATTR', indented one step deeper.
                    prefix +=  "/" + xSubPredicate.getNodeName();
                    bFinalResult = PredicateQuery(xSubPredicate, prefix, strOffset + strOffsetUnit);
                }
                return bFinalResult;
            }
            else if (xPredicate.getNodeName().equalsIgnoreCase("ATTR")) {
                // The first child may be a whitespace text node. The single-value branch skips
                // such nodes, whose attributes are null.
                Node xValue = xPredicate.getFirstChild();
                String attrName = xPredicate.getAttributes().getNamedItem("Name").getNodeValue();
                String attrop = xPredicate.getAttributes().getNamedItem("Op").getNodeValue();
                String strAttr = "";
                String attrVal = "";
                AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + "such that");
                // Attribute names carry a one-character prefix (':' for built-in, '.' for model
                // attributes) that is dropped for display.
                AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + attrName.substring(1), prefix);
                int intChildrenLength = 0;
                NodeList nodeList = xPredicate.getChildNodes();
                for (int j = 0; j < nodeList.getLength(); j++) {
                    if (nodeList.item(j) instanceof Element)
                        intChildrenLength++;
                }
                if (intChildrenLength != 0) {
                    if (intChildrenLength == 1) {   // single value
                        while (xValue.getNextSibling() != null && xValue.getAttributes() == null)
                            xValue = xValue.getNextSibling();
                        bFinalResult = true;
                        // Values are wrapped in two apostrophes on each side, so value v shows as
                        // ''v''.
                        attrVal = "''" + xValue.getAttributes().getNamedItem("Value").getNodeValue() + "''";
                        AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + attrop + " " + attrVal);
                        return bFinalResult;
                    }
                    else {  // list of values
                        // With several VALUE children '=' reads 'In' and '<>' reads 'Not In'; for
                        // example '=' with values a and b prints In (''a'', ''b''). Other
                        // operators keep their own text.
                        if (attrop.equalsIgnoreCase("="))
                            attrop = "In";
                        else if (attrop.equalsIgnoreCase("<>"))
                            attrop = "Not In";
                        while (xValue != null) {
                            if (xValue.getAttributes() != null) {
                                attrVal = "''" + xValue.getAttributes().getNamedItem("Value").getNodeValue() + "''";
                                if (strAttr == "")
                                    strAttr = attrVal;
                                else
                                    strAttr += ", " + attrVal;
                            }
                            xValue = xValue.getNextSibling();
                        }
                        AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + attrop + " (" + strAttr + ")");
                        bFinalResult = true;
                        return bFinalResult;
                    }
                }
                else {
                    // Boolean attributes keep True or False in Op and have no VALUE children. The
                    // two rows just added are 'such that' at intRowNumber-2 and the name at
                    // intRowNumber-1: the first becomes 'is Name' or 'is not Name' and takes the
                    // link, and the second is removed. Example: rows 5 and 6 added, intRowNumber
                    // 7; row 5 becomes 'is X', row 6 goes, intRowNumber is 6.
                    if (attrop.equalsIgnoreCase("true") || attrop.equalsIgnoreCase("false")) {   // Boolean case, instead of saying 'has' we will say 'is'
                        bFinalResult = true;
                        TableItem tableItem = tblQuery.getItems()[intRowNumber-2];
                        tableItem.setText(1,  strOffsetUnit + strOffset + "is " + (attrop.equalsIgnoreCase("false") ? "not " : "") + attrName.substring(1));
                        SetLongestRow(tableItem.getText(1));
                        tableItem.setForeground(cm.getColor(new RGB(0, 84, 227)));
                        tableItem.setData(prefix); // Ensures the click takes the correct predicate we are trying to edit
                        tblQuery.remove(--intRowNumber);   // Removing row with the attribute name, which is useless for bool attr
                    }
                    else {
                        bFinalResult = true;
                        // Any other operator without values prints the operator followed by two
                        // apostrophes.
                        AddCriterionRow(intRowNumber++, strOffsetUnit + strOffset + attrop + "''");
                    }
                }
                return bFinalResult;
            }
        }
        return false;
    }

    private void SetLongestRow(String strValue) {
        // Compares by character count, which FillCriteriaContent later uses as a width in dialog
        // characters.
        if (strLongestRow.length() < strValue.length())
            strLongestRow = strValue;
    }

    private void AddCriterionRow(int intCurrentRowNumber, String strText, Object objData)
    {
        // Inserting at an index lets callers place rows in sentence order. Rows with data become
        // blue links that the mouse handler reacts to; rows without data are plain text.
        TableItem tableItem = new TableItem(tblQuery, SWT.DEFAULT, intCurrentRowNumber);
        tableItem.setText(1, strText);
        SetLongestRow(strText);
        if (objData != null) {
            tableItem.setForeground(cm.getColor(new RGB(0, 84, 227)));  // Blue color for links
            tableItem.setData(objData);
        }
    }

    private void AddCriterionRow(int intCurrentRowNumber, String strText)
    {
        AddCriterionRow(intCurrentRowNumber, strText, null);
    }

    /**
     * Sorts XML criteria structure
     * @param xFolders
     * @return array of nodes
     */
    private ArrayList SortCriteria(NodeList xFolders) {
        // A NodeList cannot be reordered, so the nodes are copied into a list and sorted
        // case-insensitively by Name; every node must carry a Name attribute.
        ArrayList objList =  new ArrayList();
        for (int i = 0; i < xFolders.getLength(); i++)
            objList.add(i, xFolders.item(i));
        Collections.sort(objList, new Comparator(){
            public int compare(Object o1, Object o2){
                return ((Node) o1).getAttributes().getNamedItem("Name").getNodeValue().compareToIgnoreCase(
                        ((Node)o2).getAttributes().getNamedItem("Name").getNodeValue());
            }
        });

        return objList;
    }

    /**
     * Sorts entities before show them on the 'Constructs' tab
     * @param rCollection repository
     * @return array of entities, sorted
     * @throws HCException
     */
    private ArrayList SortConstructs(RCollection rCollection) throws HCException {
        ArrayList objList =  new ArrayList();
        for (int i = 0; i < rCollection.Count(); i++)
            objList.add(i, rCollection.Item(i));
        Collections.sort(objList, new Comparator(){
            public int compare(Object o1, Object o2) {
                try {
                    return ((HCEntity) o1).getDescription().compareToIgnoreCase(((HCEntity)o2).getDescription());
                } catch (HCException e) {
                    RMWEclipsePlugin.log("Constructs sorting failed", e);
                    // An HCException while reading a description is logged and the pair is
                    // compared as less, so such entities have no defined order.
                    return -100;
                }
            }
        });
        return objList;
    }

    /**
     * Sorts attributes and relationships on the 'Condition' tab
     * @param tblToSort table to sort attributes or relationships
     * @throws HCException
     */
    private void SortConditionTable(Table tblToSort) throws HCException {
        // Sorts by text by re-adding copies of the rows at the end and then removing the
        // originals, which are still the first N rows. Copies go through AddConditionTableItem,
        // whose type check puts them back into the same table, or straight into tblEntityType for
        // rows without name data, so this only suits these three tables. Example: C, A, B becomes
        // C, A, B, A, B, C and then A, B, C.
        ArrayList objList = new ArrayList();
        for (int i = 0; i < tblToSort.getItemCount(); i++)
            objList.add(i, tblToSort.getItem(i));
        Collections.sort(objList, new Comparator(){
            public int compare(Object o1, Object o2){
                return ((TableItem) o1).getText().compareToIgnoreCase(((TableItem) o2).getText());
            }
        });
        for (int i = 0; i < objList.size(); i++) {
            TableItem temp = (TableItem) objList.get(i);
            // Rows with spouse data are named relationships and need the five-argument form to
            // keep it.
            if (temp.getData("spouseName") != null)
                AddConditionTableItem((String) temp.getData("name"), temp.getText(), (String) temp.getData("spouseName"), (String) temp.getData("spouseDescription"), (String) temp.getData("type"));
            else if (temp.getData("name") != null)
                AddConditionTableItem((String) temp.getData("name"), temp.getText(), (String) temp.getData("type"));
            else { // Entity type table
                TableItem tableItem = new TableItem(tblEntityType, SWT.DEFAULT);
                tableItem.setData((String) temp.getData()); // contains entities names
                tableItem.setText(temp.getText());  // contains entities description
            }
        }
        tblToSort.remove(0, objList.size() - 1);
    }

    private ToolItem setToolItem(ToolBar toolBar, int intSwtStyle, String strImgRegKey, String strToolTipRes) {
        // Separators pass a null key and tooltip, so they get neither an image nor a tooltip.
        ToolItem toolItemNew = new ToolItem(toolBar, intSwtStyle);
        if (strImgRegKey != null && strImgRegKey != "")
            toolItemNew.setImage(imgRegistry.get(strImgRegKey));
        if (strToolTipRes != null && strToolTipRes != "")
            toolItemNew.setToolTipText(RMWEclipsePlugin.getResourceString(strToolTipRes));
        return toolItemNew;
    }

    /**
     * Same as the four-argument form, with an initial enabled state.
     */
    private ToolItem setToolItem(ToolBar toolBar, int intSwtStyle, String strImgRegKey, String strToolTipRes, boolean bEnabled) {
        ToolItem toolItemNew = setToolItem(toolBar, intSwtStyle, strImgRegKey, strToolTipRes);
        toolItemNew.setEnabled(bEnabled);
        return toolItemNew;
    }

    private TabItem setTabItem(TabFolder tabFolder, String strTextResource) {
        TabItem tabItem = new TabItem(tabFolder, SWT.DEFAULT);
        tabItem.setText(RMWEclipsePlugin.getResourceString(strTextResource));
        return tabItem;
    }

    private void setThickLayout(GridLayout layout) {
        // Removes outer margins so that nested panes sit flush with their parents.
        layout.marginWidth = 0;
        layout.marginHeight = 0;
    }

    private ISelection getSelection() {
        // The workbench selection at the time the search dialog opened, taken from the container.
        return scontainer.getSelection();
    }

    /*
     * Get project data for all RMWEclipse-enabled projects.
     */
    private boolean getSearchInformation() {
        Vector vProjects;
        // Also creates searchQueryData, which performAction fills later. Projects without an RMW
        // nature, or whose nature has no repository, are skipped; the result is true when at least
        // one project remains.
        searchQueryData = new SearchQueryData();
        vProjects = RMWModel.getRMWModel().getAllEclipseProjects();
        arrProjectData = new ArrayList();

        for (int i = 0; i < vProjects.size(); i++) {
            // ProjectInformation is an inner class, so each entry is created through the
            // searchQueryData instance.
            SearchQueryData.ProjectInformation objProjectInfo = searchQueryData.new ProjectInformation();

            Object project = vProjects.get(i);
            objProjectInfo.qNature = null;
            objProjectInfo.qNature = RMWModel.getRMWModel().getRMWNature(project);
            if (objProjectInfo.qNature != null) {
                objProjectInfo.qRepository = objProjectInfo.qNature.getRepository();

                if (objProjectInfo.qRepository != null) {
                    arrProjectData.add(objProjectInfo);
                    rmwProjectExists = true;
                }
            }
        }

        if (rmwProjectExists)
            return true;
        else
            return false;
    }

    private void clearTable(Table table) {
        // removeAll disposes the rows; the loop then disposes any rows still listed.
        table.removeAll();
        TableItem[] arTableItems = table.getItems();
        for (int i = 0; i < arTableItems.length; i++)
            arTableItems[i].dispose();
    }

    final void ClearTree(TreeItem treeRoot)
    {
        // Disposes children depth-first and keeps the item passed in, so the root survives a model
        // change.
        TreeItem[] Nodes = treeRoot.getItems();
        for(int i=0; i<Nodes.length; i++) {
            ClearTree(Nodes[i]); // Recursively clear all sub-trees
            Nodes[i].dispose();
        }
    }

    private Menu createEditPopup(Control c)
    {
        // Item data carries the action name read by criterionPopupListener. 'Edit' and 'Delete'
        // are items 0 and 1, which the mouse handler enables by position, and the separator is
        // item 2.
        Menu p = new Menu(c);
        MenuItem menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_criterion_menu_edit"));
        menuItem.setData("edit");
        menuItem.addSelectionListener(criterionPopupListener);
        menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_criterion_menu_delete"));
        menuItem.setData("delete");
        menuItem.addSelectionListener(criterionPopupListener);
        menuItem = new MenuItem(p, SWT.SEPARATOR);
        menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_criterion_menu_or"));
        menuItem.setData("or");
        menuItem.addSelectionListener(criterionPopupListener);
        menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_criterion_menu_and"));
        menuItem.setData("and");
        menuItem.addSelectionListener(criterionPopupListener);

        return p;
    }

    private Menu createTreePopup(Control c)
    {
        // Items from Save onward start disabled, except Import and Export;
        // selectTreeViewerCriteria, SaveSearchDoc and the edit handlers change them by position.
        // criterionTreePopupListener matches the clicked item's text, so the menu texts must be
        // distinct.
        Menu p = new Menu(c);
        MenuItem menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_new_criterion"));
        menuItem.addSelectionListener(criterionTreePopupListener);
        menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_new_folder"));
        menuItem.addSelectionListener(criterionTreePopupListener);
        menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_new_link"));
        menuItem.addSelectionListener(criterionTreePopupListener);
        menuItem = new MenuItem(p, SWT.SEPARATOR);
        menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_save_criterion_or_folder_menu"));
        menuItem.addSelectionListener(criterionTreePopupListener);
        menuItem.setEnabled(false);
        menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_delete_criterion_or_folder_menu"));
        menuItem.addSelectionListener(criterionTreePopupListener);
        menuItem.setEnabled(false);
        menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_restore_defaults_menu"));
        menuItem.addSelectionListener(criterionTreePopupListener);
        menuItem.setEnabled(false);
        menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_copy_criterion_or_folder_menu"));
        menuItem.addSelectionListener(criterionTreePopupListener);
        menuItem.setEnabled(false);
        menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_paste_criterion_or_folder_menu"));
        menuItem.addSelectionListener(criterionTreePopupListener);
        menuItem.setEnabled(false);
        menuItem = new MenuItem(p, SWT.SEPARATOR);
        menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_import_criterion_or_folder_menu"));
        menuItem.addSelectionListener(criterionTreePopupListener);
        menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_export_criterion_or_folder_menu"));
        menuItem.addSelectionListener(criterionTreePopupListener);
        menuItem = new MenuItem(p, SWT.SEPARATOR);
        menuItem = new MenuItem(p, SWT.PUSH);
        menuItem.setText(RMWEclipsePlugin.getResourceString("clipper_criterion_rename"));
        menuItem.addSelectionListener(criterionTreePopupListener);
        menuItem.setEnabled(false);

        return p;
    }

    final void SetConstructsDescription(TableItem tableItem)
    {
        // Row data is the entity name, which is also the ID of an ENTITY in hcModelDocument.
        String strRowName = tableItem.getData().toString();
        String strRowDescription = tableItem.getText();
        try {
            textDescription.setText(""); // Clear field in case of bad tags and quit
            Node node = XPathAPI.selectSingleNode(hcModelDocument, "//ENTITY[@ID='" + strRowName + "']");
            if (node == null)
                return;
            String strText = strRowDescription + "\n\n";
            // With a language file, the localized SYNOPSIS is found by RESID equal to the entity
            // name; without one, the model's own SYNOPSIS text is used. A missing synopsis leaves
            // the pane empty, without even the description.
            Node xSynopsis = XPathAPI.selectSingleNode(node, "./SYNOPSIS");
            if (xSynopsis == null)
                return;
            else if (languageModel == null)
                strText += xSynopsis.getFirstChild().getNodeValue();
            else {
                xSynopsis = XPathAPI.selectSingleNode(languageModel, "//SYNOPSIS[@RESID='" + strRowName + "']");
                if (xSynopsis == null)
                    return;
                else
                    strText += xSynopsis.getFirstChild().getNodeValue();
            }
            textDescription.setText(strText);
        } catch (TransformerException ex) {
            RMWEclipsePlugin.log("SetConstructsDescription  failed:", ex);
        }
    }

    private void MarkSelectedConstruct() {
        // Resets editing, then unchecks, deselects and grays every row before marking the
        // criterion's entities.
        bAllowConstructsEdit = false;
        for (int i = 0; i < tblConstructs.getItemCount(); i++) {
            tblConstructs.getItem(i).setChecked(false);
            tblConstructs.deselect(i); // Removes selection highlighting
            tblConstructs.getItem(i).setGrayed(true); // Grays out the line
        }
        // With no criterion, because the tree root is selected, all rows stay unchecked.
        if (gCriterion == null)
            return;
        NodeList xList = null;
        try {
            xList = XPathAPI.selectNodeList(gCriterion, "./ENTITY");
        } catch (TransformerException ex) {
            RMWEclipsePlugin.log("MarkSelectedConstruct  failed:", ex);
        }
        if (xList != null) {
            boolean bFirstSelected = false;
            for (int i = 0; i < xList.getLength(); i++) {
                // The row comes from the entity-name map. Every ENTITY of the criterion must
                // belong to the current model, since a name without a row makes getData return
                // null and parseInt throw.
                int intRow = Integer.parseInt((String) tblConstructs.getData(xList.item(i).getAttributes().
                        getNamedItem("Name").getNodeValue()));
                TableItem tableItem = tblConstructs.getItem(intRow);
                if (tableItem != null) {
                    tableItem.setChecked(true);
                    // Only the first entity is highlighted and scrolled into view, and its row
                    // becomes ConstrTableItemSelected.
                    if (!bFirstSelected) {
                        bFirstSelected = true;
                        tblConstructs.select(intRow); // shows blue highlighting
                        tblConstructs.showSelection(); // scrolls automatically
                        ConstrTableItemSelected = tblConstructs.getSelection()[0];
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the criterion panel
     */
    final void RefreshCriterionPanel() {
        // Clears the sentence rows, switches off the edit buttons, rebuilds the sentence from
        // gCriterion, re-marks the constructs and enables the 'Constructs' tab again; it runs
        // after each change to gCriterion.
        clearTable(tblQuery);
        DisableConstrCondControls();
        FillCriteriaContent();
        MarkSelectedConstruct();
        constructsPane.setEnabled(true);
    }

    private void AddAvailableAttributes(ArrayList Attributes) {
        // The five positional attribute names come first and are always present, even for a
        // criterion with no entities.
        Attributes.add("Caption");
        Attributes.add("Start Row");
        Attributes.add("End Row");
        Attributes.add("Start Column");
        Attributes.add("End Column");
        Node xParent = gCriterion;
        // 1. Load into Attributes all attributes of common predecessors
        ClipperSearchUtils csu = new ClipperSearchUtils();
        // Step 1 adds every attribute of the common predecessor entities once, in the order met.
        ArrayList commonPredecessors = new ArrayList();
        try {
            NodeList xEnts = XPathAPI.selectNodeList(xParent, "./ENTITY"); // all entities
            csu.CollectCommonPredecessors(xEnts, commonPredecessors, hcModel);
            // Get rid of duplicate attributes
            ArrayList arrAttrs = new ArrayList();
            for (int i = 0; i < commonPredecessors.size(); i++) {
                RCollection rcolAttrs = hcModel.getEntity((String) commonPredecessors.get(i)).getAttrs();
                for (int j = 0; j < rcolAttrs.Count(); j++) {
                    String strAtrrName = ((HCAttr)rcolAttrs.Item(j)).getName();
                    if (!arrAttrs.contains(strAtrrName)) {
                        arrAttrs.add(strAtrrName);
                        Attributes.add(strAtrrName);
                    }
                }
            }
            // 2. Collect the first entity's own attributes
            Node xFirst = xEnts.item(0);
            if (xFirst == null)
                return;
            // Step 2 starts from the first entity's own attributes that are not yet listed,
            // prefixed with '.' for the comparisons below.
            ArrayList arrCommon = new ArrayList(); // Specifics
            RCollection rcolAttrs = hcModel.getEntity(xFirst.getAttributes().getNamedItem("Name").getNodeValue()).getAttrs();
            for (int j = 0; j < rcolAttrs.Count(); j++) {
                String strAttrName = ((HCAttr)rcolAttrs.Item(j)).getName();
                if (!arrAttrs.contains(strAttrName))
                    arrCommon.add("." + strAttrName);
            }
            // 3. Keep only the attributes that all entities have
            for (int i = 0; i < xEnts.getLength(); i++) {
                // Step 3 intersects with each entity's attributes in turn, the first entity being
                // compared with itself, and keeps the first entity's order. Example: entity 1 has
                // a, b, c and entity 2 has c, a; after the loop a and c remain.
                Node xEnt = xEnts.item(i);
                ArrayList arrSecond = new ArrayList();
                rcolAttrs = hcModel.getEntity(xEnt.getAttributes().getNamedItem("Name").getNodeValue()).getAttrs();
                for (int j = 0; j < rcolAttrs.Count(); j++) {
                    String strAttrName = "." + ((HCAttr)rcolAttrs.Item(j)).getName();
                    if (arrCommon.contains(strAttrName)) {
                        arrSecond.add(strAttrName);
                    }
                }
                arrCommon = arrSecond; // overwrites
            }
            // 4. Load into Attributes, removing the leading "."
            for (int i = 0; i < arrCommon.size(); i++) {
                String strAtrrName = arrCommon.get(i).toString();
                Attributes.add(strAtrrName.substring(1));
            }
        } catch (TransformerException e) {
            RMWEclipsePlugin.log("ClipperSearchPage failed in AddAvailableAttributes(): ", e);
        } catch (HCException e) {
            RMWEclipsePlugin.log("ClipperSearchPage failed in AddAvailableAttributes(): ", e);
        }
    }

    /**
     * Fills the 'Condition' tab with the attributes and relationships available for the predicate
     * @param bLoadValues whether the values of xPredicate are shown for editing
     * @param xPredicate the predicate, or null for the criterion itself
     */
    final void DisplayConditionDialog(boolean bLoadValues, Node xPredicate) {
        // Switches to the 'Condition' tab (index 2) and rebuilds all three tables from scratch.
        searchTabFolder.setSelection(2);
        clearTable(tblConditionAttrs);
        clearTable(tblConditionRels);
        clearTable(tblEntityType);
        // The five positional attributes use ':' names and are offered for any entity.
        AddConditionTableItem(":Caption", "Caption", "String");
        AddConditionTableItem(":Start Row", "Start Row", "Integer");
        AddConditionTableItem(":End Row", "End Row", "Integer");
        AddConditionTableItem(":Start Column", "Start Column", "Integer");
        AddConditionTableItem(":End Column", "End Column", "Integer");
        Node xParent;
        // The entities a condition applies to come from the nearest REL or CRITERION: the
        // criterion for a null predicate, the predicate itself when adding under a REL or
        // CRITERION, and otherwise its nearest REL or CRITERION ancestor. Editing always climbs,
        // so editing a REL offers the attributes of the entities around it, not of its own ENTITY.
        if (xPredicate == null)
            xParent = gCriterion;
        else if (bLoadValues || (!xPredicate.getNodeName().equalsIgnoreCase("REL") &&
                 !xPredicate.getNodeName().equalsIgnoreCase("CRITERION"))) {
            // Find the closest relationship or criterion above the predicate
            xParent = xPredicate.getParentNode();
            while (xParent != null && !xParent.getNodeName().equalsIgnoreCase("REL") &&
                    !xParent.getNodeName().equalsIgnoreCase("CRITERION"))
                xParent = xParent.getParentNode();
        }
        else xParent = xPredicate;
        ClipperSearchUtils csu = new ClipperSearchUtils();
        commonPredecessors = new ArrayList();
        try {
            NodeList xEnts = XPathAPI.selectNodeList(xParent, "./ENTITY");
            // Attribute rows use '.'-prefixed names and take their type from hcModel.getAttrType,
            // which HandleConditionTableSelection compares with the COND_ATTR constants.
            csu.CollectCommonPredecessors(xEnts, commonPredecessors, hcModel);
            // Attributes of the common predecessors
            ArrayList arrAttrs = new ArrayList();
            for (int i = 0; i < commonPredecessors.size(); i++) {
                RCollection rcolAttrs = hcModel.getEntity((String) commonPredecessors.get(i)).getAttrs();
                for (int j = 0; j < rcolAttrs.Count(); j++) {
                    String strAtrrName = ((HCAttr)rcolAttrs.Item(j)).getName();
                    if (!arrAttrs.contains(strAtrrName)) {
                        arrAttrs.add(strAtrrName);
                        AddConditionTableItem("." + strAtrrName, strAtrrName, hcModel.getAttrType(strAtrrName));
                    }
                }
            }
            // Attributes that all entities have
            Node xFirst = xEnts.item(0);
            // Same intersection as in AddAvailableAttributes: the attributes every entity has,
            // beyond those of the common predecessors.
            ArrayList arrCommon = new ArrayList();
            RCollection rcolAttrs = hcModel.getEntity(xFirst.getAttributes().getNamedItem("Name").getNodeValue()).getAttrs();
            for (int j = 0; j < rcolAttrs.Count(); j++) {
                String strAttrName = ((HCAttr)rcolAttrs.Item(j)).getName();
                if (!arrAttrs.contains(strAttrName))
                    arrCommon.add("." + strAttrName);
            }
            for (int i = 0; i < xEnts.getLength(); i++) {
                Node xEnt = xEnts.item(i);
                ArrayList arrSecond = new ArrayList();
                rcolAttrs = hcModel.getEntity(xEnt.getAttributes().getNamedItem("Name").getNodeValue()).getAttrs();
                for (int j = 0; j < rcolAttrs.Count(); j++) {
                    String strAttrName = "." + ((HCAttr)rcolAttrs.Item(j)).getName();
                    if (arrCommon.contains(strAttrName))
                        arrSecond.add(strAttrName);
                }
                arrCommon = arrSecond;
            }
            for (int i = 0; i < arrCommon.size(); i++) {
                String strAtrrName = arrCommon.get(i).toString();
                AddConditionTableItem(strAtrrName, strAtrrName.substring(1), hcModel.getAttrType(strAtrrName.substring(1)));
            }
            // Relationships
            AddConditionTableItem(":Parent", "Parent", COND_REL_TBL);
            // Structural relationships use ':' names and COND_REL_TBL, so their target entity is
            // picked from the full entity list.
            AddConditionTableItem(":Child", "Child", COND_REL_TBL);
            AddConditionTableItem(":Contains", "Contains", COND_REL_TBL);
            AddConditionTableItem(":IsNested", "IsNested", COND_REL_TBL);
            ArrayList arrRels = new ArrayList();
            for (int i = 0; i < commonPredecessors.size(); i++) {
                RCollection rcolRels = hcModel.getEntity((String) commonPredecessors.get(i)).getRelEnds();
                for (int j = 0; j < rcolRels.Count(); j++) {
                    HCRelEnd reEnd = (HCRelEnd) rcolRels.Item(j);
                    String strRelName = reEnd.getName();
                    if (!arrRels.contains(strRelName)) {
                        // Named relationships are keyed '.<end>:<spouse end>' and carry the spouse
                        // entity's name and description for the 'Refers to' combo; each end name
                        // is added once.
                        AddConditionTableItem("." + strRelName + ":" + reEnd.getSpouse().getName(), reEnd.getDescription(),
                                reEnd.getSpouse().getEntity().getName(), reEnd.getSpouse().getEntity().getDescription(),
                                COND_REL_LST);
                        arrRels.add(strRelName);
                    }
                }
            }
            // Entity types
            RCollection colEntities = hcModel.getEntities();
            // The entity type list holds every model entity, with the name as data and the
            // description as text.
            for (int i = 0; i < colEntities.Count(); i++) {
                TableItem ti = new TableItem(tblEntityType, SWT.DEFAULT);
                ti.setData(((HCEntity) colEntities.Item(i)).getName());
                ti.setText(((HCEntity) colEntities.Item(i)).getDescription());
            }
            // Sorting keeps only name, type and spouse data, so the value preloading below must
            // come after it.
            SortConditionTable(tblConditionAttrs);
            SortConditionTable(tblConditionRels);
            SortConditionTable(tblEntityType);
            if (bLoadValues) {
                if (xPredicate.getNodeName().equalsIgnoreCase("ATTR")) {
                    cmbCondition.select(0);
                    // The table not in use gets its first row selected, so that switching
                    // cmbCondition later finds a selection.
                    tblConditionRels.select(0);
                    tblConditionRels.showSelection();
                    tblConditionRels.setVisible(false);
                    btnConditionNegation.setVisible(false);
                    tblConditionAttrs.setVisible(true);
                    TableItem tableItemFound = null;
                    for (int i = 0; i < tblConditionAttrs.getItemCount(); i++) {
                        tableItemFound = tblConditionAttrs.getItem(i);
                        // Finds the row of the edited attribute by its stored name, such as '.X'
                        // or ':Caption', compared without case.
                        if (tableItemFound.getData("name").toString()
                                .equalsIgnoreCase(xPredicate.getAttributes().getNamedItem("Name").getNodeValue())) {
                            tblConditionAttrs.select(i);
                            tblConditionAttrs.showSelection();
                            break;
                        }
                    }
                    Node xValue = null;
                    NodeList xList = xPredicate.getChildNodes();
                    for (int i = 0; i < xList.getLength(); i++) {
                        if (xList.item(i) instanceof Element) {
                            xValue = xList.item(i);
                            break;
                        }
                    }
                    String strOperation = xPredicate.getAttributes().getNamedItem("Op").getNodeValue();
                    tableItemFound.setData("operation", strOperation);
                    // For '<', '<=', '>' and '>=' a single value is loaded. For other operators
                    // every VALUE is joined one per line, so values a and b give 'a', newline,
                    // 'b', newline in textOperations.
                    if (!strOperation.equals("<") && !strOperation.equals("<=") && !strOperation.equals(">")
                            && !strOperation.equals(">=")) {
                        // One value per line
                        String strValue = "";
                        while (xValue != null) {
                            if (xValue != null && xValue instanceof Element)
                                strValue += xValue.getAttributes().getNamedItem("Value").getNodeValue() + "\n";
                            xValue = xValue.getNextSibling();
                        }
                        tableItemFound.setData("value", strValue);
                    }
                    else tableItemFound.setData("value", xValue.getAttributes().getNamedItem("Value").getNodeValue());
                    // HandleConditionTableSelection shows the preloaded operator and value for
                    // this row.
                    HandleConditionTableSelection(tblConditionAttrs.getItem(tblConditionAttrs.getSelectionIndex()));
                    return;
                }
                if (xPredicate.getNodeName().equalsIgnoreCase("REL")) {
                    cmbCondition.select(1);
                    tblConditionAttrs.select(0);
                    tblConditionAttrs.showSelection();
                    tblConditionRels.setVisible(true);
                    btnConditionNegation.setVisible(true);
                    tblConditionAttrs.setVisible(false);
                    TableItem tableItemFound = null;
                    String strRelName = xPredicate.getAttributes().getNamedItem("Name").getNodeValue();
                    int i;
                    for (i = 0; i < tblConditionRels.getItemCount(); i++) {
                        tableItemFound = tblConditionRels.getItem(i);
                        // Structural names such as ':Child' are compared whole. A stored named
                        // relationship '.S' matches the row '.R:S' by the part after the colon.
                        if (strRelName.charAt(0) == ':') {
                            if (tableItemFound.getData("name").toString().equalsIgnoreCase(strRelName))
                                break;
                        }
                        else {
                            String strCompare = tableItemFound.getData("name").toString();
                            strCompare = strCompare.substring(strCompare.indexOf(":") + 1);
                            if (strCompare.equalsIgnoreCase(strRelName.substring(1)))
                                break;
                        }
                    }
                    // Negation is checked for any Op other than 'has'.
                    btnConditionNegation.setSelection(!xPredicate.getAttributes().getNamedItem("Op").getNodeValue()
                            .equalsIgnoreCase("has"));
                    tblConditionRels.select(i);
                    tblConditionRels.showSelection();
                    // The REL's ENTITY name preselects the target in tblEntityType for structural
                    // relationships.
                    tableItemFound.setData("value",
                            XPathAPI.selectSingleNode(xPredicate, "./ENTITY").getAttributes().getNamedItem("Name").getNodeValue());
                    HandleConditionTableSelection(tblConditionRels.getItem(tblConditionRels.getSelectionIndex()));
                    return;
                }
                // A COND predicate has nothing to load; the tables are filled and nothing is
                // preselected.
                return;
            }
            // Adding a condition starts on the relationship list at its first row, with negation
            // cleared.
            cmbCondition.select(1);
            tblConditionRels.setVisible(true);
            tblConditionAttrs.setVisible(false);
            btnConditionNegation.setVisible(true);
            btnConditionNegation.setSelection(false);
            tblConditionAttrs.select(0);
            tblConditionAttrs.showSelection();
            tblConditionRels.select(0);
            tblConditionAttrs.showSelection();
            HandleConditionTableSelection(tblConditionRels.getItem(tblConditionRels.getSelectionIndex()));
        } catch (TransformerException e) {
            RMWEclipsePlugin.log("ClipperSearchPage failed in DisplayConditionDialog(): ", e);
        } catch (HCException e) {
            RMWEclipsePlugin.log("ClipperSearchPage failed in DisplayConditionDialog(): ", e);
        }
    }

    /**
     * Relationship types go into tblConditionRels and every other type into tblConditionAttrs.
     * Name and type are kept as keyed data for the OK handler.
     */
    private TableItem AddConditionTableItem(String strName, String strCaption, String shtType) {
        TableItem tableItem;
        if (!shtType.equalsIgnoreCase(COND_REL_TBL) && !shtType.equalsIgnoreCase(COND_REL_LST))
            tableItem = new TableItem(tblConditionAttrs, SWT.DEFAULT);
        else tableItem = new TableItem(tblConditionRels, SWT.DEFAULT);
        tableItem.setData("name", strName);
        tableItem.setData("type", shtType);
        tableItem.setText(strCaption);
        return tableItem;
    }

    /**
     * Adds the target entity of a named relationship to the row.
     */
    private void AddConditionTableItem(String strName, String strCaption, String spouseName, String spouseDescription, String shtType) {
        TableItem tableItem = AddConditionTableItem(strName, strCaption, shtType);
        tableItem.setData("spouseName", spouseName);
        tableItem.setData("spouseDescription", spouseDescription);
        tableItem.setText(strCaption);
    }

    /**
     * Shows the controls matching the type of the selected attribute or relationship
     */
    final void HandleConditionTableSelection(TableItem tableItem) {
        // Shows one of the four stacked panes for the row's type. 'operation' and 'value' data
        // exist only on the row preloaded by DisplayConditionDialog, so other rows start from the
        // first operator and empty text.
        String strType = tableItem.getData("type").toString();
        // Integer attributes get six comparisons, including the ordering operators for which a
        // single value is kept.
        if (strType.equals(COND_ATTR_INT)) {
            operationsPane.setVisible(true);
            valuePane.setVisible(false);
            relEntityTypePane.setVisible(false);
            relRefersPane.setVisible(false);
            cmbOperations.removeAll();
            textOperations.setText("");
            cmbOperations.add("=");
            cmbOperations.add("<>");
            cmbOperations.add("<");
            cmbOperations.add("<=");
            cmbOperations.add(">");
            cmbOperations.add(">=");
            if (tableItem.getData("operation") != null) {
                cmbOperations.select(cmbOperations.indexOf(tableItem.getData("operation").toString()));
                textOperations.setText(tableItem.getData("value").toString());
            }
            else cmbOperations.select(0);
        }
        else if (strType.equals(COND_ATTR_STR) || strType.equals(COND_ATTR_MEMO) || strType.equals(COND_ATTR_ENUM)
                || strType.equals(COND_ATTR_HCID)) {
            // Text-like types get '=', '<>' and 'Like'.
            operationsPane.setVisible(true);
            valuePane.setVisible(false);
            relEntityTypePane.setVisible(false);
            relRefersPane.setVisible(false);
            cmbOperations.removeAll();
            textOperations.setText("");
            cmbOperations.add("=");
            cmbOperations.add("<>");
            cmbOperations.add("Like");
            if (tableItem.getData("operation") != null) {
                cmbOperations.select(cmbOperations.indexOf(tableItem.getData("operation").toString()));
                textOperations.setText(tableItem.getData("value").toString());
            }
            else cmbOperations.select(0);
        }
        else if (strType.equals(COND_ATTR_BOOL)) {
            operationsPane.setVisible(false);
            valuePane.setVisible(true);
            relEntityTypePane.setVisible(false);
            relRefersPane.setVisible(false);
            // A new Boolean condition keeps whichever radio is set; ConditionComboListener resets
            // it to Yes when the list changes.
            if (tableItem.getData("operation") != null) {
                if (tableItem.getData("operation").toString().equalsIgnoreCase("true")) {
                    btnCondAttrYes.setSelection(true);
                    btnCondAttrNo.setSelection(false);
                }
                else if (tableItem.getData("operation").toString().equalsIgnoreCase("false")) {
                    btnCondAttrNo.setSelection(true);
                    btnCondAttrYes.setSelection(false);
                }
            }
        }
        else if (strType.equals(COND_REL_TBL)) {
            operationsPane.setVisible(false);
            valuePane.setVisible(false);
            relEntityTypePane.setVisible(true);
            relRefersPane.setVisible(false);
            // Selects the preloaded target entity, compared without case, or the first entity when
            // adding.
            if (tableItem.getData("value") != null) {
                for (int i = 0; i < tblEntityType.getItemCount(); i++) {
                    if (tblEntityType.getItem(i).getData().toString()
                            .equalsIgnoreCase(tableItem.getData("value").toString())) {
                        tblEntityType.setSelection(i);
                        break;
                    }
                }
            }
            else tblEntityType.setSelection(0);
            tblEntityType.showSelection();
        }
        else if (strType.equals(COND_REL_LST)) {
            operationsPane.setVisible(false);
            valuePane.setVisible(false);
            relEntityTypePane.setVisible(false);
            relRefersPane.setVisible(true);
            // The combo is rebuilt with the spouse description only, since the target of a named
            // relationship is fixed.
            cmbRefers.removeAll();
            cmbRefers.add((String) tableItem.getData("spouseDescription"));
            cmbRefers.select(0);
        }
    }

    private void UnselectCriterionItem() {
        // At most one row carries the '~' edit mark. It is painted blue again and its data
        // restored, so clicking it works as before; then the constructs view is reset and the edit
        // buttons disabled.
        for (int i = 0; i < tblQuery.getItemCount(); i++) {
            TableItem it = tblQuery.getItem(i);
            if (it.getData() != null && it.getData().toString().startsWith("~")) {
                it.setForeground(cm.getColor(new RGB(0, 84, 227)));
                it.setData(it.getData().toString().substring(1));  // remove the "~" mark
                break;
            }
        }
        constructsPane.setEnabled(true);
        MarkSelectedConstruct();
        DisableConstrCondControls();
    }

    /**
     * Marks the hovered criterion row as being edited ("~" prefix) and enables the edit buttons
     * @param bSetConstructs true for the 'Constructs' tab, false for the 'Condition' tab
     */
    final void SelectCriterionItem(boolean bSetConstructs) {
        // Paints the hovered row green and prefixes its data with '~', which the mouse handler
        // treats as already being edited. tableItemSelected is cleared so that moving off the row
        // does not repaint it. tableItemSelected must be set on entry.
        if (bSetConstructs) {
            tableItemSelected.setForeground(cm.getColor(new RGB(1, 212, 56)));
            tableItemSelected.setData("~" + tableItemSelected.getData().toString());
            tableItemSelected = null;
            btnConstructsOK.setEnabled(true);
            btnConstructsCancel.setEnabled(true);
        }
        else {
            tableItemSelected.setForeground(cm.getColor(new RGB(1, 212, 56)));
            tableItemSelected.setData("~" + tableItemSelected.getData().toString());
            tableItemSelected = null;
            btnConditionOK.setEnabled(true);
            btnConditionCancel.setEnabled(true);
            bAllowConditionEdit = true;
        }
    }

    final void DisableConditionPane() {
        // Hides both halves of the 'Condition' group, so no condition can be built outside an
        // edit.
        condTablePane.setVisible(false);
        condTypePane.setVisible(false);
    }

    final void EnableConditionPane() {
        condTablePane.setVisible(true);
        condTypePane.setVisible(true);
    }

    /**
     * Stores the edited criterion into the search document and writes it to the file
     */
    final void DoSave() {
        // An edited description is written into the clone first.
        if (strStoreCritDescr != "")
            ((Element) gCriterion).setAttribute("Description", strStoreCritDescr);
        // Swaps the clone into the document in place of the stored node, keeps the swapped node on
        // the tree item, then takes a new clone, so later edits again stay off the document until
        // the next save. treeItemStoreCriterion must be set.
        Node oldNode = (Node) treeItemStoreCriterion.getData();
        oldNode.getParentNode().replaceChild(gCriterion, oldNode);
        treeItemStoreCriterion.setData(gCriterion);
        gCriterion = ((Node) treeItemStoreCriterion.getData()).cloneNode(true);
        SaveSearchDoc();
        bModified = false;
    }

    private void SaveSearchDoc() {
        // Writes the whole criteria document, including nodes added or removed without DoSave,
        // then disables Save at toolbar index 4 and in the popup.
        RMWUtil.DocumentToXML(hcSearchDocument.getDocumentElement(), strSearchDocFileName);
        toolBar.getItem(4).setEnabled(false);
        critTreeContextMenu.getItem(MENU_ACTION_SAVE).setEnabled(false);
        bModified = false;
    }

    final void DisableConstrCondControls() {
        btnConstructsOK.setEnabled(false);
        btnConstructsCancel.setEnabled(false);
        btnConditionOK.setEnabled(false);
        btnConditionCancel.setEnabled(false);
    }

    final void selectTreeViewerCriteria() {
        // Asks whether to save pending edits; declining drops them, because gCriterion is replaced
        // below.
        if (bModified && RMWUtil.displayQuestionDialog(RMWEclipsePlugin.getResourceString("clipper_save_criterion_dialog")))
            DoSave();
        else {
            bModified = false;
            toolBar.getItem(4).setEnabled(false);
            critTreeContextMenu.getItem(MENU_ACTION_SAVE).setEnabled(false);
        }
        strStoreCritDescr = "";
        // A selected item is required. Its node is cloned so that edits stay off the document, and
        // the root gives null.
        TreeItem treeItem = treeViewerCriteria.getSelection()[0];
        if (treeItem.getData() != null) {
            gCriterion = ((Node) treeItem.getData()).cloneNode(true);
            treeItemStoreCriterion = treeItem;
        }
        else  {
            gCriterion = null;
            treeItemStoreCriterion = null;
        }
        clearTable(tblQuery);
        MarkSelectedConstruct();
        // A node owned by another document came from a linked file.
        remoteNode = gCriterion == null ? false : !gCriterion.getOwnerDocument().equals(hcSearchDocument);
        // The root and linked nodes cannot be deleted, copied or renamed; toolbar index 5 is
        // Delete and 7 is Copy.
        if (treeItem == treeViewerCriteria.getItems()[0] || remoteNode){ //  Criteria root
            toolBar.getItem(5).setEnabled(false);
            toolBar.getItem(7).setEnabled(false);
            critTreeContextMenu.getItem(MENU_ACTION_RENAME).setEnabled(false);
            critTreeContextMenu.getItem(MENU_ACTION_DELETE).setEnabled(false);
            critTreeContextMenu.getItem(MENU_ACTION_COPY).setEnabled(false);
        }
        else {
            toolBar.getItem(5).setEnabled(true);
            toolBar.getItem(7).setEnabled(true);
            critTreeContextMenu.getItem(MENU_ACTION_RENAME).setEnabled(true);
            critTreeContextMenu.getItem(MENU_ACTION_DELETE).setEnabled(true);
            critTreeContextMenu.getItem(MENU_ACTION_COPY).setEnabled(true);
        }
        // Paste (toolbar index 8) needs a copied node and a local folder or the root as target.
        if ((remoteNode) || copyNode == null ||
           (gCriterion != null && !gCriterion.getNodeName().equalsIgnoreCase("Folder"))) {  // paste only into folders
                toolBar.getItem(8).setEnabled(false);
                critTreeContextMenu.getItem(MENU_ACTION_PASTE).setEnabled(false);
        }
        else {
            toolBar.getItem(8).setEnabled(true);
            critTreeContextMenu.getItem(MENU_ACTION_PASTE).setEnabled(true);
        }
        // Restore (toolbar index 6) is offered only for local system nodes, and those cannot be
        // renamed.
        if ((remoteNode) || gCriterion == null ||
           (!gCriterion.getAttributes().getNamedItem("System").getNodeValue().equalsIgnoreCase("true"))) {
                toolBar.getItem(6).setEnabled(false);
                critTreeContextMenu.getItem(MENU_ACTION_RESTORE).setEnabled(false);
        }
        else {
            toolBar.getItem(6).setEnabled(true);
            critTreeContextMenu.getItem(MENU_ACTION_RESTORE).setEnabled(true);
            critTreeContextMenu.getItem(MENU_ACTION_RENAME).setEnabled(false);
        }
        // Root selected: there is nothing to search.
        if (gCriterion == null) {
            textDescription.setText("");
            scontainer.setPerformActionEnabled(false);
            return;
        }
        SetCriterionDescription();
        DisableConditionPane();
        constructsPane.setEnabled(true);
        DisableConstrCondControls();
        // Linked nodes are read-only: no sentence popup and no description editing.
        if (remoteNode) {
            tblQuery.setMenu(null);
            textDescription.setEnabled(false);
        }
        else {
            tblQuery.setMenu(critContextMenu);
            textDescription.setEnabled(true);
        }
        // A folder can be searched only when it is not a link folder and ClipperXMode is on; the
        // sentence pane stays empty for folders.
        if(gCriterion.getNodeName().equalsIgnoreCase("Folder")) {
            if (!gCriterion.getAttributes().getNamedItem("Category").getNodeValue().equalsIgnoreCase("Link") &&
                 ClipperXMode)
                scontainer.setPerformActionEnabled(true);
            else
                scontainer.setPerformActionEnabled(false);
            return;
        }
        scontainer.setPerformActionEnabled(true);
        // Criteria get their sentence; getSelection()[0] needs a selected tab.
        TabItem tabItem = searchTabFolder.getSelection()[0];
        if (tabItem == null)
            return;
        FillCriteriaContent();
    }

    private void MarkSystem(Element xRoot, String strValue)
    {
        // Sets System on the element itself and on its CRITERION children, and recurses into other
        // element children such as nested folders. Called from CopyCriteriaNode on a childless
        // shallow clone, so there it only sets the element itself.
        xRoot.setAttribute("System", strValue);
        NodeList nLst = xRoot.getChildNodes();
        if(nLst==null)return;
        for(int i=0; i<nLst.getLength(); i++) {
            Node childNode = nLst.item(i);
            if(childNode instanceof Element){
                if (childNode.getNodeName().equalsIgnoreCase("CRITERION"))
                    ((Element) childNode).setAttribute("System", strValue);
                else MarkSystem((Element)childNode, strValue);
            }
        }
    }

    /**
     * Works in two modes. Given a node, it copies that node under xParent and parentItem and keeps
     * its name; RestoreDefaults, RenameCriteriaNode and its own recursion use this mode. Given
     * null, it pastes copyNode: the node is imported into hcSearchDocument, the target is the
     * stored item or the model root, and the user is asked for a name.
     */
    final void CopyCriteriaNode(Node xCriteriaNode, Node xParent, TreeItem parentItem, boolean restore) {
        Node xSelected = null;
        String strCriteriaName = null;
        boolean bFolder = false;
        if (bModified && RMWUtil.displayQuestionDialog(RMWEclipsePlugin.getResourceString("clipper_save_criterion_dialog")))
            DoSave();
        else {
            bModified = false;
            toolBar.getItem(4).setEnabled(false);
            critTreeContextMenu.getItem(MENU_ACTION_SAVE).setEnabled(false);
        }
        searchTabFolder.setSelection(0);  // Go to 'Criteria' tab
        if (xCriteriaNode != null)
            xSelected = xCriteriaNode;
        else if (xCriteriaNode == null && copyNode != null) {
            // Import gives a copy owned by hcSearchDocument, so nodes copied from a linked file
            // can be placed in the local tree.
            xSelected = hcSearchDocument.importNode(copyNode, true);
            // The stored item's node becomes the parent; selectTreeViewerCriteria enables Paste
            // only for a folder or the root.
            if (treeItemStoreCriterion != null) {
                xParent = (Node) treeItemStoreCriterion.getData();
                parentItem = treeItemStoreCriterion;
            }
            else {
                xParent = nodeModel;
                parentItem = treeViewerCriteria.getTopItem();
            }
        }
        else return;
        if(!xSelected.getNodeName().equalsIgnoreCase("CRITERION"))
            bFolder = true;

        if (xCriteriaNode == null) {
            if (bFolder)
                strCriteriaName = RMWUtil.displayInputDialog(RMWEclipsePlugin.getResourceString("clipper_enter_new_folder"));
            else strCriteriaName = RMWUtil.displayInputDialog(RMWEclipsePlugin.getResourceString("clipper_enter_new_criterion"));
            if (strCriteriaName == null || strCriteriaName.trim().equals(""))
                return;
        }
        else strCriteriaName = xCriteriaNode.getAttributes().getNamedItem("Name").getNodeValue();

        TreeItem[] parentItems = parentItem.getItems();
        for (int i= 0; i < parentItems.length; i++) {
            // Name clashes among siblings are checked case-insensitively, and only in paste mode.
            if (parentItems[i].getText().equalsIgnoreCase(strCriteriaName) && xCriteriaNode == null) { // Name check for pasted nodes only
                RMWUtil.displayWarningDialog(RMWEclipsePlugin.getResourceString("clipper_new_folder_criterion_exists"));
                return;
            }
        }
        // A folder is cloned without children, and each element child is copied by a recursive
        // call so that tree items are built for the whole subtree; a criterion is cloned whole,
        // with its entities and predicates.
        Element xNewCriteria = (Element) xSelected.cloneNode(!bFolder);
        xNewCriteria.setAttribute("Name", strCriteriaName);
        xNewCriteria.setAttribute("Category", "");
        // restore marks the copy as an unmodified system node; any other copy becomes a modified
        // user node.
        xNewCriteria.setAttribute("Modified", restore ? "False" : "True");
        if (bFolder)
            MarkSystem(xNewCriteria, restore ? "True" : "False");
        else
            xNewCriteria.setAttribute("System", restore ? "True" : "False");
        // getInsertIndex keeps folders before criteria and names in order in the tree, with -1
        // meaning append; the DOM child itself is always appended last.
        int indx = getInsertIndex(parentItem, xNewCriteria);
        TreeItem treeItem = indx == -1 ? new TreeItem(parentItem, SWT.DEFAULT) : new TreeItem(parentItem, SWT.DEFAULT, indx);
        treeItem.setText(strCriteriaName);
        treeItem.setData(xNewCriteria);
        if (bFolder) {
            treeItem.setImage(imgRegistry.get("FldrClosed"));
            NodeList nLst = ((Element)xSelected).getChildNodes();
            if (nLst != null) {
                for(int i=0; i<nLst.getLength(); i++) {
                    if(nLst.item(i) instanceof Element)
                        CopyCriteriaNode(nLst.item(i), xNewCriteria, treeItem, restore);
                }
            }
        }
        else
            treeItem.setImage(imgRegistry.get("NewFile"));
        // Attached after its children have been built.
        xParent.appendChild(xNewCriteria);
        // Only the top-level paste selects the new item and saves; nested calls and the other
        // callers leave that to the caller. bModified is cleared so the selection does not ask
        // about saving again.
        if (xCriteriaNode == null) {
            bModified = false;
            TreeItem[] selection = { treeItem };
            treeViewerCriteria.setSelection(selection);
            selectTreeViewerCriteria();
            SaveSearchDoc();
        }
    }

    final void CopySelectedNode() {
        if (treeItemStoreCriterion != null) {
            // Stores the original node of the stored item, not the edited clone, so unsaved edits
            // are not copied. Paste is enabled only if the current selection could receive it.
            copyNode = (Node) treeItemStoreCriterion.getData();
            if ((remoteNode) || copyNode == null ||
                    (gCriterion != null && !gCriterion.getNodeName().equalsIgnoreCase("Folder"))) { // paste only into folders
                toolBar.getItem(8).setEnabled(false);
                critTreeContextMenu.getItem(MENU_ACTION_PASTE).setEnabled(false);
            }
            else {
                toolBar.getItem(8).setEnabled(true);
                critTreeContextMenu.getItem(MENU_ACTION_PASTE).setEnabled(true);
            }
        }
    }

    final void AddCriteriaNode(boolean bFolder) {
        Node xSelected = null;
        Node xParent = null;
        TreeItem parentItem = null;
        String strCriteriaName = null;
        if (bModified && RMWUtil.displayQuestionDialog(RMWEclipsePlugin.getResourceString("clipper_save_criterion_dialog")))
            DoSave();
        else {
            bModified = false;
            toolBar.getItem(4).setEnabled(false);
            critTreeContextMenu.getItem(MENU_ACTION_SAVE).setEnabled(false);
        }
        searchTabFolder.setSelection(0);  // Go to 'Criteria' tab
        // Parent choice: nothing stored means the model root, a criterion means its parent, so the
        // new node becomes a sibling, and a folder means inside it.
        if (treeItemStoreCriterion != null)
            xSelected = (Node) treeItemStoreCriterion.getData();
        if (bFolder)
            strCriteriaName = RMWUtil.displayInputDialog(RMWEclipsePlugin.getResourceString("clipper_enter_new_folder"));
        else strCriteriaName = RMWUtil.displayInputDialog(RMWEclipsePlugin.getResourceString("clipper_enter_new_criterion"));
        if (strCriteriaName == null || strCriteriaName.trim().equals(""))
            return;
        if (xSelected == null) {
            xParent = nodeModel;
            parentItem = treeViewerCriteria.getItems()[0];
        }
        else if (xSelected.getNodeName().equalsIgnoreCase("CRITERION")) {
            xParent = xSelected.getParentNode();
            parentItem = treeItemStoreCriterion.getParentItem();
        }
        else {
            xParent = xSelected;
            parentItem = treeItemStoreCriterion;
        }

        TreeItem[] parentItems = parentItem.getItems();
        int indx = -1;
        // Same placement rule as getInsertIndex, but a clash aborts: a folder goes before the
        // first folder with a greater name or before the first criterion, and a criterion before
        // the first criterion with a greater name. Example: children folder a, folder c, criterion
        // b; a new folder 'b' goes to index 1 and a new criterion 'a' to index 2.
        for (int i = 0; i < parentItems.length; i++) {
            int cmp = parentItems[i].getText().compareToIgnoreCase(strCriteriaName);
            boolean folder = ((Element)parentItems[i].getData()).getNodeName().equalsIgnoreCase("FOLDER");
            if (cmp == 0) {
                RMWUtil.displayWarningDialog(RMWEclipsePlugin.getResourceString("clipper_new_folder_criterion_exists"));
                return;
            }
            if (bFolder && folder && cmp > 0 && indx == -1)
                indx = i;
            else if (bFolder && !folder && indx == -1)
                indx = i;
            else if (!bFolder && !folder && cmp > 0 && indx == -1)
                indx = i;
        }
        Element xNewCriteria;
        // New folders and criteria are created empty in the working document.
        if (bFolder)
            xNewCriteria = hcSearchDocument.createElement("FOLDER");
        else xNewCriteria = hcSearchDocument.createElement("CRITERION");
        xNewCriteria.setAttribute("Name", strCriteriaName);
        xNewCriteria.setAttribute("Category", "");
        // New nodes are user nodes, so Restore stays disabled for them.
        xNewCriteria.setAttribute("Modified", "True");
        xNewCriteria.setAttribute("System", "False");
        xParent.appendChild(xNewCriteria);
        TreeItem treeItem = indx == -1 ? new TreeItem(parentItem, SWT.DEFAULT) : new TreeItem(parentItem, SWT.DEFAULT, indx);
        treeItem.setText(strCriteriaName);
        treeItem.setData(xNewCriteria);
        if (bFolder)
            treeItem.setImage(imgRegistry.get("FldrClosed"));
        else
            treeItem.setImage(imgRegistry.get("NewFile"));
        // Cleared so the selection below does not ask about saving a second time.
        bModified = false;
        TreeItem[] selection = { treeItem };
        treeViewerCriteria.setSelection(selection);
        selectTreeViewerCriteria();
        SaveSearchDoc();
    }

    /**
     * Returns where a node belongs among parentItem's children: folders by name first, then
     * criteria by name; -1 means append. An equal name shows a warning and returns the index found
     * up to that point.
     */
    private int getInsertIndex(TreeItem parentItem, Node node) {
        TreeItem[] parentItems = parentItem.getItems();
        boolean bFolder = node.getNodeName().equalsIgnoreCase("FOLDER");
        String strCriteriaName = node.getAttributes().getNamedItem("Name").getNodeValue();
        int indx = -1;
        for (int i = 0; i < parentItems.length; i++) {
            int cmp = parentItems[i].getText().compareToIgnoreCase(strCriteriaName);
            boolean folder = ((Element)parentItems[i].getData()).getNodeName().equalsIgnoreCase("FOLDER");
            if (cmp == 0) {
                RMWUtil.displayWarningDialog(RMWEclipsePlugin.getResourceString("clipper_new_folder_criterion_exists"));
                return indx;
            }
            if (bFolder && folder && cmp > 0 && indx == -1)
                indx = i;
            else if (bFolder && !folder && indx == -1)
                indx = i;
            else if (!bFolder && !folder && cmp > 0 && indx == -1)
                indx = i;
        }
        return indx;
    }

    final void DeleteCriteriaNode() {
        Node xSelected = null;
        Node xParent = null;
        if (treeItemStoreCriterion != null) {
            // The confirmation text depends on whether a criterion or a folder is deleted.
            xSelected = (Node) treeItemStoreCriterion.getData();
            if (xSelected.getNodeName().equalsIgnoreCase("CRITERION")) {
                if (!RMWUtil.displayConfirmDialog(RMWEclipsePlugin.getResourceString("clipper_delete_criterion_dialog")))
                    return;
            }
            else {
                if (!RMWUtil.displayConfirmDialog(RMWEclipsePlugin.getResourceString("clipper_delete_folder_dialog")))
                    return;
            }
            if (xSelected == null)
                xParent = nodeModel;
            else xParent = xSelected.getParentNode();
            bModified = false; // No need to ask 'save before deleting?' in this case
            // Removes the stored node, not the clone, from the document and disposes its item with
            // its subtree; the root is then selected and the document saved.
            xParent.removeChild(xSelected);
            treeItemStoreCriterion.dispose();
            TreeItem[] selection = { treeViewerCriteria.getItems()[0] };
            treeViewerCriteria.setSelection(selection);
            selectTreeViewerCriteria();
            SaveSearchDoc();
        }
    }

    final void RenameCriteriaNode() {
        // Renames by copying: the stored node and the clone get the new name, CopyCriteriaNode
        // builds a new node and item in sorted position, and the old node and item are removed.
        Element xSelected = null;
        if (treeItemStoreCriterion != null) {
            xSelected = (Element) treeItemStoreCriterion.getData();
            boolean bFolder = !xSelected.getNodeName().equalsIgnoreCase("CRITERION");
            String strCriteriaName;
            if (bFolder)
                strCriteriaName = RMWUtil.displayInputDialog(RMWEclipsePlugin.getResourceString("clipper_enter_new_folder"));
            else strCriteriaName = RMWUtil.displayInputDialog(RMWEclipsePlugin.getResourceString("clipper_enter_new_criterion"));
            if (strCriteriaName == null || strCriteriaName.trim().equals(""))
                return;
            TreeItem parent = treeItemStoreCriterion.getParentItem();
            TreeItem[] Items = parent.getItems();
            // The clash check includes the item itself, so changing only the case of a name is
            // refused.
            for (int i= 0; i < Items.length; i++) {
                if (Items[i].getText().equalsIgnoreCase(strCriteriaName)) {
                    RMWUtil.displayWarningDialog(RMWEclipsePlugin.getResourceString("clipper_new_folder_criterion_exists"));
                    return;
                }
            }
            xSelected.setAttribute("Name", strCriteriaName);
            gCriterion.getAttributes().getNamedItem("Name").setNodeValue(strCriteriaName);
            getInsertIndex(treeItemStoreCriterion.getParentItem(), xSelected);
            Tree par = treeItemStoreCriterion.getParent();
            par.setRedraw(false);   // Prevent flickering
            // The copy is marked modified and non-system; rename is never enabled for local system
            // nodes.
            CopyCriteriaNode(xSelected, (Element) xSelected.getParentNode(), parent, false);
            treeItemStoreCriterion.dispose();
            Node xParent = xSelected.getParentNode();
            xParent.removeChild(xSelected);
            // The new item is found by name and element kind and then selected.
            TreeItem renamed = FindNode(parent, strCriteriaName, xSelected.getNodeName());
            if (renamed != null) {
                treeViewerCriteria.setSelection(new TreeItem[] { renamed });
                selectTreeViewerCriteria();
            }
            par.setRedraw(true);
            SaveSearchDoc();
        }
    }

    private Node GetXMLNode(Node parentNode, String strName, String strType) throws TransformerException {
        // Case-insensitive Name match among direct children of the given element type; a null
        // parent means the model root.
        Node xParent = parentNode == null ? nodeModel : parentNode;
        NodeList xChildren = XPathAPI.selectNodeList(xParent, "./" + strType);
        for (int i = 0; i < xChildren.getLength(); i++)
            if (xChildren.item(i).getAttributes().getNamedItem("Name").getNodeValue().equalsIgnoreCase(strName))
                return xChildren.item(i);
        return null;
    }

    /**
     * Matches a child item by text, case-insensitively, skipping the root by its image. The kind
     * comes from the image, NewFile meaning CRITERION and anything else FOLDER, so link folders
     * count as folders.
     */
    private TreeItem FindNode(TreeItem root, String strName, String strType) {
        TreeItem[] items = root == null ? treeViewerCriteria.getItems() : root.getItems();
        for (int  i = 0; i < items.length; i++) {
            if (items[i].getText().equalsIgnoreCase(strName) && items[i].getImage() != imgRegistry.get("Criteria")
                    && strType.equalsIgnoreCase(items[i].getImage() == imgRegistry.get("NewFile") ?  "CRITERION" : "FOLDER"))
                return items[i];
        }
        return null;
    }

    /**
     * Rewrites ATTR names that have no prefix: the five positional names get ':', a name starting
     * 'Number of ' in any case gets '#' plus the rest, and others get '.'. Examples: 'Caption'
     * becomes ':Caption', 'Number of Items' becomes '#Items', 'Size' becomes '.Size'. The first
     * name that already starts with '.', ':' or '#' ends the whole method.
     */
    private void UpgradeCriteria(Node xCriterion) throws TransformerException {
        Node xe = null;
        String strNm = null;
        NodeList xList = XPathAPI.selectNodeList(xCriterion, ".//ATTR");
        for (int i = 0; i < xList.getLength(); i++) {
            xe = xList.item(i);
            strNm = xe.getAttributes().getNamedItem("Name").getNodeValue();
            if (strNm.substring(0, 1).matches("[\\.:#]"))
                return;
            if (strNm.equalsIgnoreCase("Caption") || strNm.equalsIgnoreCase("Start Row") || strNm.equalsIgnoreCase("End Row") ||
                    strNm.equalsIgnoreCase("Start Column") || strNm.equalsIgnoreCase("End Column"))
                ((Element)xe).setAttribute("Name", ":" + strNm);
            else {
                String strTemp = "Number of ";
                if (strNm.regionMatches(true, 0, strTemp, 0, strTemp.length()))
                    ((Element)xe).setAttribute("Name", "#" + strNm.substring(strTemp.length()));
                else
                    ((Element)xe).setAttribute("Name", "." + strNm);
            }
        }
        xList = XPathAPI.selectNodeList(xCriterion, ".//RELATED");
        for (int i = 0; i < xList.getLength(); i++) {
            xe = xList.item(i);
            strNm = xe.getAttributes().getNamedItem("Name").getNodeValue();
            if (strNm.substring(1).equals(":"))
                return;
            if (strNm.substring(1).equals(".")) {
                if (strNm.equalsIgnoreCase(".Contains") || strNm.equalsIgnoreCase(".IsNested"))
                    ((Element)xe).setAttribute("Name", ":" + strNm.substring(2));
                else return;
            }
            else
                ((Element)xe).setAttribute("Name", "." + strNm);
        }
    }

    private TreeItem ImportCriterion(Node xCriterion, Node xExportRoot, TreeItem treeItemSelected) throws TransformerException, HCException {
        // Only CRITERION nodes are imported; anything else gives null.
        if (!xCriterion.getNodeName().equalsIgnoreCase("CRITERION"))
            return null;
        NodeList xList = XPathAPI.selectNodeList(xCriterion, "./ENTITY");
        // Entities the current model lacks are dropped. The walk runs backwards so that removals
        // cannot shift entries still to visit, and any failure in the lookup counts as missing.
        for (int i = xList.getLength() - 1; i >= 0; i--) {		// From end to start
            Node xEnt = xList.item(i);
            HCEntity hcEnt = null;
            try {
                hcEnt = (HCEntity) hcModel.getEntities().Item(xEnt.getAttributes().getNamedItem("Name").getNodeValue());
            } catch (Exception e) {}
            if (hcEnt == null) {
                xEnt.getParentNode().removeChild(xEnt);
            }
        }
        // A criterion left without entities is still imported after the warning.
        if (XPathAPI.selectNodeList(xCriterion, "./ENTITY").getLength() == 0)
            RMWUtil.displayWarningDialog(RMWEclipsePlugin.getResourceString("clipper_criterion_has_no_entities"));
		String strCriteriaName = xCriterion.getAttributes().getNamedItem("Name").getNodeValue();
		Node xOldCriteria = GetXMLNode(xExportRoot, strCriteriaName, "CRITERION");
		TreeItem treeItemClone = null;
		Node xNewCriteria = null;
		// New name: imported as a modified user criterion and appended as the last tree item,
		// outside the sorted order.
		if (xOldCriteria == null) {
			xNewCriteria = xExportRoot.getOwnerDocument().importNode(xCriterion, true);
			((Element)xNewCriteria).setAttribute("System", "False");
			((Element)xNewCriteria).setAttribute("Modified", "True");
			xExportRoot.appendChild(xNewCriteria);
			treeItemClone = new TreeItem(treeItemSelected, SWT.DEFAULT);
			treeItemClone.setText(strCriteriaName);
			treeItemClone.setData(xNewCriteria);
			treeItemClone.setImage(imgRegistry.get("NewFile"));
		}
		else {
			// On a clash with several imported criteria, the three-way dialog decides: answer 1
			// sets 'yesm', which replaces this and every later clash without asking; 2 sets 'not',
			// which skips this one and asks again next time; 3 sets 'nom', which skips this and
			// every later clash without asking.
			if (strMoreThanOneCrit.equals("yes") || strMoreThanOneCrit.equals("not")) {
				int intSelection = RMWUtil.displayMultiConfirmDialog(RMWEclipsePlugin.getResourceString("clipper_imported_criterion_exists"));
				switch (intSelection) {
				case 1:
					strMoreThanOneCrit = "yesm";
					break;
				case 2:
					strMoreThanOneCrit = "not";
					return treeViewerCriteria.getSelection()[0];
				case 3:
					strMoreThanOneCrit = "nom";
					return treeViewerCriteria.getSelection()[0];
				}
			}
			else if (strMoreThanOneCrit.equals("no")) {
				// A single imported criterion gets a yes/no question; no keeps the existing one.
				boolean bSelection = RMWUtil.displayQuestionDialog(RMWEclipsePlugin.getResourceString("clipper_imported_criterion_exists"));
				if (!bSelection)
					return treeViewerCriteria.getSelection()[0];
			}
			// Replacement keeps the old System flag, marks the node modified and moves the tree
			// item's data to it.
			if (strMoreThanOneCrit.indexOf("yes") != -1 || strMoreThanOneCrit.equals("no")) {
				xNewCriteria = xExportRoot.getOwnerDocument().importNode(xCriterion, true);
				((Element)xNewCriteria).setAttribute("System", xOldCriteria.getAttributes().getNamedItem("System").getNodeValue());
				((Element)xNewCriteria).setAttribute("Modified", "True");
				xExportRoot.replaceChild(xNewCriteria, xOldCriteria);
				treeItemClone = FindNode(treeItemSelected, strCriteriaName, xOldCriteria.getNodeName());
				if (treeItemClone != null)
					treeItemClone.setData(xNewCriteria);
				// Older names are brought to the prefixed form, then ValidatePredicates checks the
				// predicates against the common predecessors of the criterion's entities.
				UpgradeCriteria(xNewCriteria);
				// Make all predicates correct and get rid of useless ones
                ClipperSearchUtils csu = new ClipperSearchUtils();
                commonPredecessors = new ArrayList();
                xList = XPathAPI.selectNodeList(xNewCriteria, "./ENTITY"); // all entities
                csu.CollectCommonPredecessors(xList, commonPredecessors, hcModel);
				Node xPred = XPathAPI.selectSingleNode(xNewCriteria, "./COND|./REL|./ATTR");
				csu.ValidatePredicates(xPred, commonPredecessors, hcModel);
			}
		}
		// Returns the new or updated item, the current tree selection when a dialog answer skipped
		// it, or null for a clash skipped in the 'nom' state.
		return treeItemClone;
    }

    private TreeItem ImportFolderStructure(Node xImportRoot, Node xExportRoot, TreeItem treeItemSelected) throws TransformerException, HCException {
        // Merges the folders and criteria under xImportRoot into xExportRoot by name, recursively,
        // and returns the first item made or matched, for selection.
        NodeList xFolders = XPathAPI.selectNodeList(xImportRoot, "./FOLDER");
        TreeItem resultItem = null;
        for (int i = 0; i < xFolders.getLength(); i++) {
            Node xFolder = xFolders.item(i);
            String strName = xFolder.getAttributes().getNamedItem("Name").getNodeValue();
            Node xOldFolder = GetXMLNode(xExportRoot, strName, "FOLDER");
            TreeItem importedItem = null;
            if (xOldFolder == null) {
                // A missing folder is imported without children, which the recursion below fills,
                // as a modified user folder appended at the end of its tree level.
                xOldFolder = xExportRoot.getOwnerDocument().importNode(xFolder, false);
                ((Element)xOldFolder).setAttribute("System", "False");
                ((Element)xOldFolder).setAttribute("Modified", "True");
                xExportRoot.appendChild(xOldFolder);
                importedItem = new TreeItem(treeItemSelected, SWT.DEFAULT);
                importedItem.setText(xFolder.getAttributes().getNamedItem("Name").getNodeValue());
                importedItem.setData(xOldFolder);
            }
            else {
                // An existing folder takes the imported description and is marked modified; its
                // contents are merged by the recursion.
                importedItem = FindNode(treeItemSelected, xFolder.getAttributes().getNamedItem("Name").getNodeValue(), "FOLDER");
                if (importedItem != null) {
                    ((Element)xOldFolder).setAttribute("Description", ((Element)xFolder).getAttribute("Description"));
                    ((Element)xOldFolder).setAttribute("Modified", "True");
                }
            }
            if (resultItem == null)
                resultItem = importedItem;
            ImportFolderStructure(xFolder, xOldFolder, importedItem);
            if (importedItem != null) {
                importedItem.setImage(imgRegistry.get("FldrClosed"));
                importedItem.setExpanded(false);
            }
        }
        NodeList xCriteria = XPathAPI.selectNodeList(xImportRoot, "./CRITERION");
        for (int i = 0; i < xCriteria.getLength(); i++) {
            TreeItem importedItem = ImportCriterion(xCriteria.item(i), xExportRoot, treeItemSelected);
            if (resultItem == null)
                resultItem = importedItem;
        }

        return resultItem;
    }

    final void DoImport() {
        if (bModified && RMWUtil.displayQuestionDialog(RMWEclipsePlugin.getResourceString("clipper_save_criterion_dialog")))
            DoSave();
        else {
            bModified = false;
            toolBar.getItem(4).setEnabled(false);
            critTreeContextMenu.getItem(MENU_ACTION_SAVE).setEnabled(false);
        }
        FileDialog fDialog = new FileDialog(treeViewerCriteria.getShell(), SWT.OPEN);
        String[] xmlExtension = { "*.xml" };
        fDialog.setFilterExtensions(xmlExtension);
        fDialog.setText(RMWEclipsePlugin.getResourceString("clipper_import_title"));
        String strFileName = fDialog.open();
        if (strFileName == null)
            return;
        Node xModel = null;
        try {
            File FileFrom = new File(strFileName);
            InputStream is = new FileInputStream(strFileName);
            DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
            dfactory.setNamespaceAware(true);
            // External general entities in the imported file are not expanded. External parameter
            // entities and external DTDs are not loaded.
            dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dbuilder = dfactory.newDocumentBuilder();
            Document xNewDoc;
            try {
                xNewDoc = dbuilder.parse(is, FileFrom.toURI().toString());
            } finally {
                is.close();
            }
            xModel = XPathAPI.selectSingleNode(xNewDoc, "//MODEL");
            // A file without a MODEL element reaches the generic catch, which shows the wrong-file
            // warning.
            if (xModel == null)
                throw new Exception();
            // A MODEL without Name counts as 'COBOL'. A name other than the current model only
            // warns, and the import goes on.
            if (xModel.getAttributes().getNamedItem("Name") == null)
                ((Element)xModel).setAttribute("Name", "COBOL");
            if (!xModel.getAttributes().getNamedItem("Name").getNodeValue().equalsIgnoreCase(hcModel.getModelName()))
                RMWUtil.displayWarningDialog(RMWEclipsePlugin.getResourceString("clipper_different_model"));
            // With nothing selected, the root is selected so that the import target is defined.
            if (treeViewerCriteria.getSelection().length == 0) {
                TreeItem[] selection = { treeViewerCriteria.getItems()[0] };
                treeViewerCriteria.setSelection(selection);
            }
            TreeItem treeItemSelected = treeViewerCriteria.getSelection()[0];
            Node xRoot = (Node) treeItemSelected.getData();
            if (xModel.getChildNodes().getLength() == 0) {
                RMWUtil.displayWarningDialog(RMWEclipsePlugin.getResourceString("clipper_nothing_to_import"));
                return;
            }
            // Criteria are looked for anywhere in the file; folders alone are refused.
            if (XPathAPI.selectNodeList(xNewDoc, ".//CRITERION").getLength() == 0) {
                RMWUtil.displayWarningDialog(RMWEclipsePlugin.getResourceString("clipper_no_criterion_to_import"));
                return;
            }
            // More than one criterion brings the three-way clash dialog, a single one the yes/no
            // question.
            strMoreThanOneCrit = (XPathAPI.selectNodeList(xModel, ".//CRITERION").getLength() > 1 ? "yes" : "no");
            TreeItem[] selection = new TreeItem[1];
            // Target choice: root means the model root; a criterion means its parent folder; a
            // folder means inside it, unless the file's first element is a folder named like the
            // selected one, in which case both are merged at the parent level.
            if (xRoot == null) {
                selection[0] = ImportFolderStructure(xModel, nodeModel, treeItemSelected);
                // When the imported MODEL has more than one child node, the root is selected
                // afterwards.
                if (xModel.getChildNodes().getLength() > 1)
                    selection[0] = treeViewerCriteria.getItems()[0];
            }
            else if (xRoot.getNodeName().equalsIgnoreCase("CRITERION"))
                selection[0] = ImportFolderStructure(xModel, xRoot.getParentNode(), treeItemSelected.getParentItem());
            else {
                Node xImported = xModel.getFirstChild();
                while (xImported != null && !(xImported instanceof Element))
                    xImported = xImported.getNextSibling();
                if (xImported == null)
                    return;
                if (xImported.getNodeName().equalsIgnoreCase("CRITERION"))
                    selection[0] = ImportFolderStructure(xModel, xRoot, treeItemSelected);  // go inside selected
                else if (xRoot.getAttributes().getNamedItem("Name").getNodeValue().equalsIgnoreCase(xImported.getAttributes().getNamedItem("Name").getNodeValue()))
                    selection[0] = ImportFolderStructure(xModel, xRoot.getParentNode(), treeItemSelected.getParentItem());
                else selection[0] = ImportFolderStructure(xModel, xRoot, treeItemSelected);
            }
            treeViewerCriteria.setSelection(selection);
            selectTreeViewerCriteria();
            SaveSearchDoc();
        } catch (HCException e) {
            RMWEclipsePlugin.log("ClipperSearchPage failed in DoImport(): ", e);
        } catch (TransformerException e) {
            RMWEclipsePlugin.log("ClipperSearchPage failed in DoImport(): ", e);
        } catch (Exception e) {
            // Any other failure, parse errors included, reports the file as unusable.
            RMWUtil.displayWarningDialog(RMWEclipsePlugin.getResourceString("clipper_wrong_file"));
        }
    }

    final void AddLinkNode() {
        if (bModified && RMWUtil.displayQuestionDialog(RMWEclipsePlugin.getResourceString("clipper_save_criterion_dialog")))
            DoSave();
        else {
            bModified = false;
            toolBar.getItem(4).setEnabled(false);
            critTreeContextMenu.getItem(MENU_ACTION_SAVE).setEnabled(false);
        }
        FileDialog fDialog = new FileDialog(treeViewerCriteria.getShell(), SWT.OPEN);
        String[] xmlExtension = { "*.xml" };
        fDialog.setFilterExtensions(xmlExtension);
        fDialog.setText(RMWEclipsePlugin.getResourceString("clipper_link_title"));
        String strFileName = fDialog.open();
        if (strFileName == null)
            return;
        Node xSelected = null;
        Node xParent = null;
        TreeItem parentItem = null;
        if (treeItemStoreCriterion != null)
            xSelected = (Node) treeItemStoreCriterion.getData();
        if (xSelected == null) {
            xParent = nodeModel;
            parentItem = treeViewerCriteria.getItems()[0];
        }
        else if (xSelected.getNodeName().equalsIgnoreCase("CRITERION")) {
            xParent = xSelected.getParentNode();
            parentItem = treeItemStoreCriterion.getParentItem();
        }
        else {
            xParent = xSelected;
            parentItem = treeItemStoreCriterion;
        }
        Element xNewCriteria = hcSearchDocument.createElement("FOLDER");
        // A link is a FOLDER with Category 'Link' whose Name is the full file path. It is appended
        // after the existing items, not sorted in.
        xNewCriteria.setAttribute("Name", strFileName);
        xNewCriteria.setAttribute("Category", "Link");
        xNewCriteria.setAttribute("Modified", "True");
        xNewCriteria.setAttribute("System", "False");
        xParent.appendChild(xNewCriteria);
        TreeItem treeItem = new TreeItem(parentItem, SWT.DEFAULT);
        treeItem.setText(strFileName);
        treeItem.setData(xNewCriteria);
        treeItem.setImage(imgRegistry.get("NewLink"));
        bModified = false;
        TreeItem[] selection = { treeItem };
        // The file is read now to show its content, and PopulateCriteriaTree reads it again each
        // time the tree is rebuilt.
        openLink(RMWEclipsePlugin.getResourceString("clipper_search_tabs_general"), strFileName, treeItem);
        treeViewerCriteria.setSelection(selection);
        selectTreeViewerCriteria();
        SaveSearchDoc();
    }

    private void openLink(String strCaption, String strFileName, TreeItem selected) {
        // Parses the linked file with external entities and DTDs turned off, takes its MODEL for
        // the current model and fills the item from it. The nodes stay in the linked document,
        // which is how selectTreeViewerCriteria recognises them as read-only; a file without that
        // MODEL adds nothing.
        Node xModel = null;
        try {
            File FileFrom = new File(strFileName);
            InputStream is = new FileInputStream(strFileName);
            DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
            dfactory.setNamespaceAware(true);
            dfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dfactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dbuilder = dfactory.newDocumentBuilder();
            Document xNewDoc;
            try {
                xNewDoc = dbuilder.parse(is, FileFrom.toURI().toString());
            } finally {
                is.close();
            }
            xModel = XPathAPI.selectSingleNode(xNewDoc, "//MODEL[@Name='" + hcModel.getModelName() + "']");
            if (xModel == null)
                return;
            PopulateCriteriaTree(strCaption, xModel, selected);
        } catch (HCException e) {
            RMWEclipsePlugin.log("ClipperSearchPage failed on " + strFileName, e);
        } catch (TransformerException e) {
            RMWEclipsePlugin.log("ClipperSearchPage failed on " + strFileName, e);
        } catch (Exception e) {
            // Files that cannot be read show a warning with their path.
            RMWUtil.displayWarningDialog(RMWEclipsePlugin.getResourceString("clipper_wrong_file")
                    + " " + strFileName);
        }
    }

    final void DoExport() {
        if (bModified && RMWUtil.displayQuestionDialog(RMWEclipsePlugin.getResourceString("clipper_save_criterion_dialog")))
            DoSave();
        else {
            bModified = false;
            toolBar.getItem(4).setEnabled(false);
            critTreeContextMenu.getItem(MENU_ACTION_SAVE).setEnabled(false);
        }
        // Exports the node of the selected tree item; the root, or no selection at all, exports
        // the whole model.
        Node xSelected = null;
        if (treeViewerCriteria.getSelection().length != 0)
            xSelected = (Node) treeViewerCriteria.getSelection()[0].getData();
        String strWorkDir = RMWEclipsePlugin.getDefault().getStateLocation().toOSString() + "/Clipper";
        FileDialog fDialog = new FileDialog(treeViewerCriteria.getShell(), SWT.SAVE);
        String[] xmlExtension = { "*.xml" };
        fDialog.setFilterExtensions(xmlExtension);
        fDialog.setFilterPath(strWorkDir);
        fDialog.setText(RMWEclipsePlugin.getResourceString("clipper_export_title"));
        String strFileName;
        // The proposed file name is the criterion or folder name, or 'Criteria' when the root is
        // selected.
        if (gCriterion == null)
            strFileName = "Criteria"; // whole tree by default
        else strFileName = gCriterion.getAttributes().getNamedItem("Name").getNodeValue();
        fDialog.setFileName(strFileName);
        strFileName = fDialog.open();
        if (strFileName == null)
            return;
        File export = new File(strFileName);
        String msg = RMWMessages.getFormattedString(RMWEclipsePlugin.getResourceString("clipper_export_overwrite"), export.getName());
        // An existing file is overwritten only after confirmation.
        if (export.exists() && !RMWUtil.displayQuestionDialog(msg))
            return;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Element xModel = null;
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document xNewDoc = db.newDocument();
            xModel = xNewDoc.createElement("MODEL");
            // The exported MODEL is named after the current model, which DoImport compares on
            // import.
            xModel.setAttribute("Name", hcModel.getModelName());
            xNewDoc.appendChild(xModel);
            // Whole model: every top-level folder, then every top-level criterion, copied deep;
            // link folders are included as FOLDER elements carrying their path.
            if (xSelected == null) {
                Node xOldModel = nodeModel;
                NodeList xFolders = XPathAPI.selectNodeList(xOldModel, "FOLDER");
                for (int i = 0; i < xFolders.getLength(); i++) {
                    Node xClone = xNewDoc.importNode(xFolders.item(i), true);
                    xModel.appendChild(xClone);
                }
                NodeList xCriteria = XPathAPI.selectNodeList(xOldModel, "CRITERION");
                for (int i = 0; i < xCriteria.getLength(); i++) {
                    Node xClone = xNewDoc.importNode(xCriteria.item(i), true);
                    xModel.appendChild(xClone);
                }
            }
            else {
                Node xClone = xNewDoc.importNode(xSelected, true);
                xModel.appendChild(xClone);
            }
            // Writes the MODEL element, the only child of the new document.
            RMWUtil.DocumentToXML(xNewDoc.getChildNodes().item(0), strFileName);
        } catch (Exception e) {
            RMWEclipsePlugin.log("ClipperSearchPage failed in DoExport(): ", e);
        }
    }

    final void RestoreDefaults() {
        Node xSelected = null;
        String rName = null;
        if (treeItemStoreCriterion != null) {
            // The item text is kept so the restored item can be found again after the old one is
            // disposed.
            xSelected = (Node) treeItemStoreCriterion.getData();
            rName = treeItemStoreCriterion.getText();
            try {
                String templatexml = RMWEclipsePlugin.getDefault().getRMWPath() + "/Templates/HCSearch.xml";
                InputStream is = new FileInputStream(templatexml);
                DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
                dfactory.setNamespaceAware(true);
                DocumentBuilder dbuilder = dfactory.newDocumentBuilder();
                Document template;
                try {
                    template = dbuilder.parse(is, new File(templatexml).toURI().toString());
                } finally {
                    is.close();
                }
                // The template gets the same localized names as the working document, so the names
                // in the path below match.
                setLanguageNames(template);
                String xpath = "";
                Node pNode = xSelected;
                // Builds an absolute path from the selected node up to MODELS. For a criterion C
                // in folder F of model M the result is
                // //MODEL[@Name='M']/FOLDER[@Name='F']/CRITERION[@Name='C'].
                while (!pNode.getNodeName().equals("MODELS")) {
                    xpath = "/" + pNode.getNodeName() + "[@Name='" + pNode.getAttributes().getNamedItem("Name").getNodeValue() + "']" + xpath;
                    pNode = pNode.getParentNode();
                }
                xpath = "/" + xpath;
                Node origin = XPathAPI.selectSingleNode(template, xpath);
                Node parent = xSelected.getParentNode();
                // The current node and item are removed, then the template node is copied into the
                // same parent with restore set, so it returns as an unmodified system node.
                parent.removeChild(xSelected);
                TreeItem parentItem = treeItemStoreCriterion.getParentItem();
                parentItem.getParent().setRedraw(false);
                bModified = false; // No need to ask 'save before deleting?' in this case
                treeItemStoreCriterion.dispose();
                Node neworigin = hcSearchDocument.importNode(origin, true);
                CopyCriteriaNode(neworigin, parent , parentItem, true);
                SaveSearchDoc();
                // Finds the restored item by its exact text and selects it.
                TreeItem[] items = parentItem.getItems();
                for (int i= 0; i < items.length; i++) {
                    if (items[i].getText().equals(rName)) {
                        treeViewerCriteria.setSelection(new TreeItem[] { items[i] });
                        selectTreeViewerCriteria();
                        break;
                    }
                }
                parentItem.getParent().setRedraw(true);
            } catch (Exception e) {
                RMWEclipsePlugin.log("ClipperSearchPage setSearchXmlDoc failed: ", e);
            }
        }
    }

    // Handles selection in the 'Criteria' tree
    SelectionAdapter treeViewerCriteriaListener = new SelectionAdapter() {
        // Ignores events without a selected item and hands over to selectTreeViewerCriteria.
        public void widgetSelected(SelectionEvent e) {
            if (e.item == null || ((TreeItem) e.item).getParent() ==  null)
                return;
            if (((TreeItem) e.item).getParent().getSelection().length == 0)
                return;
            selectTreeViewerCriteria();
         }
        };

    // Handles Criterion Viewer
    Listener CriterionPaneListener = new Listener() {
        public void handleEvent(Event event) {
            if (remoteNode) // A linked criterion can't be changed
                return;
            // The row under the pointer is computed from the scroll position and the row height.
            // Example: row height 18, scrolled 5 rows, y 40 gives (90 + 40) / 18 = 7 with integer
            // division.
            int intRowNumber = (tblQuery.getItemHeight() * tblQuery.getVerticalBar().getSelection() + event.y) / tblQuery.getItemHeight();
            TableItem tableItem = null;
            if (intRowNumber >= 0 && intRowNumber < tblQuery.getItemCount())
                tableItem = tblQuery.getItem(intRowNumber); // stays null on white space of the Criterion pane
            // Hovering a link row paints it pink with a hand cursor and a tooltip naming the tab a
            // click opens; the previous row goes back to blue.
            if (event.type == SWT.MouseMove) {
                if (tableItem != null  && tableItem != tableItemSelected) {
                    if (tableItem.getData() == null || tableItem.getData().toString().indexOf("~") == 0) { // no link, or already being edited
                        if (tableItemSelected != null)
                            tableItemSelected.setForeground(cm.getColor(new RGB(0, 84, 227)));    // blue
                        tableItemSelected = null;
                        tblQuery.setCursor(arrowCursor);
                        tblQuery.setToolTipText("");
                    }
                    else {  // All link lines but ("~") already selected lines
                        tableItem.setForeground(cm.getColor(new RGB(254, 42, 212)));
                        tblQuery.setCursor(handCursor);
                        if (tableItemSelected != null)
                            tableItemSelected.setForeground(cm.getColor(new RGB(0, 84, 227)));
                        tableItemSelected = tableItem;
                        if (tableItem.getData().toString().equals("Entities"))
                            tblQuery.setToolTipText(RMWEclipsePlugin.getResourceString("clipper_click_constructs"));
                        else tblQuery.setToolTipText(RMWEclipsePlugin.getResourceString("clipper_click_condition"));
                    }
                }
            }
            else if (event.type == SWT.MouseExit) { // Keep the hovered row while the popup menu is shown
                if (!bCritPopupIsSet) {
                    if (tableItemSelected != null)
                        tableItemSelected.setForeground(cm.getColor(new RGB(0, 84, 227)));  // deselect
                    tableItemSelected = null;
                    tblQuery.setCursor(arrowCursor);
                    tblQuery.setToolTipText("");
                }
                else bCritPopupIsSet = false;
            }
            else if (event.type == SWT.MouseUp) {
                // The popup is hidden first; a click on a plain row or on a row already being
                // edited does nothing more.
                tblQuery.getMenu().setVisible(false);
                if (tableItem == null || tableItem.getData() == null)
                    return;
                if (tableItem.getData().toString().startsWith("~"))
                    return;
                clickedPredicate = tableItem.getData().toString();
                DisableConditionPane();
                // Rows whose data is 'NewCriteria' start no action.
                if (clickedPredicate.equals("NewCriteria"))
                    return;
                if(clickedPredicate.equals("Entities")) {    // Are we clicking on the entities in the criterion row?
                    if (bAllowConditionEdit) {
                        bAllowConditionEdit = false;
                        UnselectCriterionItem();    // Cancel condition change
                    }
                    // Marks the row for editing, ungrays the construct checks and opens the
                    // 'Constructs' tab (index 1).
                    SelectCriterionItem(true);
                    MarkSelectedConstruct(); // Show checked entities in the 'Constructs' tab
                    for (int i = 0; i < tblConstructs.getItemCount(); i++)
                        tblConstructs.getItem(i).setGrayed(false);
                    bAllowConstructsEdit = true;
                    searchTabFolder.setSelection(1);
                    if (tblConstructs.getSelectionIndex() != -1)
                        SetConstructsDescription(tblConstructs.getItem(tblConstructs.getSelectionIndex()));
                    return;
                 }
                 try {  // Clicking on a condition
                     // A pending edit of either kind is cancelled before another starts.
                     if (bAllowConstructsEdit || bAllowConditionEdit) {
                         bAllowConstructsEdit = false;
                         UnselectCriterionItem();    // Cancel pending change
                     }
                    MarkSelectedConstruct();
                    Node xPredicate;
                    if (clickedPredicate.startsWith("+")) { // Add a condition
                        clickedPredicate = clickedPredicate.substring(1); // remove leading "+"
                        SelectCriterionItem(false);
                        constructsPane.setEnabled(false);
                        EnableConditionPane();
                        // An empty path, coming from the 'All' row, adds to gCriterion itself;
                        // otherwise the path names the REL to add under.
                        if (clickedPredicate.equals(""))    // Is the gCriterion empty?
                            xPredicate = gCriterion;
                        else xPredicate = XPathAPI.selectSingleNode(gCriterion, clickedPredicate);
                        DisplayConditionDialog(false, xPredicate);
                        // Tells btnConditionListener to append the new predicate to that target.
                        strCall = "Empty";
                        return;
                    }
                    Menu menu = tblQuery.getMenu();
                    xPredicate = XPathAPI.selectSingleNode(gCriterion, clickedPredicate);
                    // A COND row, that is an AND or OR operator, offers only Or and And, not Edit
                    // or Delete.
                    menu.getItem(0).setEnabled(!xPredicate.getNodeName().equalsIgnoreCase("COND"));   // 'Edit'
                    menu.getItem(1).setEnabled(!xPredicate.getNodeName().equalsIgnoreCase("COND"));   // 'Delete'
                    menu.setVisible(true);
                    bCritPopupIsSet = true; // for MouseExit event
                } catch (TransformerException ex) {
                    RMWEclipsePlugin.log("ClipperSearchPage failed in CriterionPaneListener(): ", ex);
                }
            }
        }
    };

    // Handles the popup menu 'Edit' items
    SelectionAdapter criterionPopupListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
            if (e.widget == null || ((MenuItem)e.widget).getData() == null)
                return;
            String action = ((MenuItem)e.widget).getData().toString();
            try {
                // clickedPredicate is the path of the row that opened the popup.
                Node xPredicate = XPathAPI.selectSingleNode(gCriterion, clickedPredicate);
                if (xPredicate == null)
                    return;
                if (action.equals("delete")) {
                    // Delete removes the predicate from the clone only; the sentence is rebuilt
                    // and Save enabled.
                    xPredicate.getParentNode().removeChild(xPredicate);    // Delete condition
                    strCall = "";
                    bModified = true;
                    toolBar.getItem(4).setEnabled(true);
                    critTreeContextMenu.getItem(MENU_ACTION_SAVE).setEnabled(true);
                    RefreshCriterionPanel();
                    return;
                }
                // 'edit', 'or' and 'and' open the 'Condition' tab
                boolean bEdit = action.equals("edit");
                // Edit keeps strCall empty so that OK replaces the predicate; Or and And store the
                // word so that OK wraps the old and new predicates in a COND.
                strCall = bEdit ? "" : action;
                if (tableItemSelected != null)
                    SelectCriterionItem(false);
                constructsPane.setEnabled(false);
                EnableConditionPane();
                // Or and And take their attributes from the predicate's parent, so the entities
                // around the clicked predicate are offered.
                DisplayConditionDialog(bEdit, bEdit ? xPredicate : xPredicate.getParentNode());
            } catch (TransformerException ex) {
                RMWEclipsePlugin.log("ClipperSearchPage failed in criterionPopupListener(): ", ex);
            }
        }
    };

    // Handles constructs table
    SelectionAdapter constructsListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
            // Any row click shows the entity synopsis in the description pane.
            if (e.item == null || !(e.item instanceof TableItem))
                return;
            TableItem tableItem = (TableItem)e.item;
            SetConstructsDescription(tableItem);
            if (e.detail == SWT.CHECK && !bAllowConstructsEdit)
                tableItem.setChecked(!tableItem.getChecked()); // checks can only change while editing the constructs
            else
                ConstrTableItemSelected = tableItem;
        }
    };

    // Handles changing of tab selection
    SelectionAdapter tabListener = new ClipperSearchPage$5(this);

    // Handles the 'OK' button on the 'Constructs' tab
    SelectionAdapter btnConstructsListener = new ClipperSearchPage$6(this);

    // Handles condition tab
    SelectionAdapter tblConditionListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
            if (e.item == null || !(e.item instanceof TableItem))
                return;
            // Switching rows shows the value controls for the new row's type.
            HandleConditionTableSelection((TableItem)e.item);
        }
    };

    // Handles the 'OK' button on the 'Condition' tab
    SelectionAdapter btnConditionListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e)
        {
            // Nothing is built while the root is selected.
            if (gCriterion == null)
                return;
            // Combo index 0 means attributes and 1 means relationships.
            Table tbl = cmbCondition.getSelectionIndex() == 0 ? tblConditionAttrs : tblConditionRels;
            if (tbl.getSelectionIndex() == -1)
                return;
            try {
                TableItem tableItem = tbl.getItem(tbl.getSelectionIndex());
                String strType = tableItem.getData("type").toString();
                String strName = tableItem.getData("name").toString();
                Document doc = gCriterion.getOwnerDocument();
                Element xNew;
                if (strType.equals(COND_REL_TBL) || strType.equals(COND_REL_LST)) {
                    xNew = doc.createElement("REL");
                    String strEntity;
                    // A structural relationship keeps its ':' name and takes the entity picked in
                    // tblEntityType; without a picked entity OK does nothing.
                    if (strType.equals(COND_REL_TBL)) {
                        if (tblEntityType.getSelectionIndex() == -1)
                            return;
                        strEntity = tblEntityType.getItem(tblEntityType.getSelectionIndex()).getData().toString();
                        xNew.setAttribute("Name", strName);
                    }
                    else {  // named relationship: ".<relation>:<spouse end>"
                        strEntity = tableItem.getData("spouseName").toString();
                        // Only the spouse end is stored, so row '.R:S' gives Name '.S', with the
                        // spouse entity as the ENTITY child.
                        xNew.setAttribute("Name", "." + strName.substring(strName.indexOf(':') + 1));
                    }
                    // Negation gives Op 'has not'; PredicateQuery prints any Op other than 'has'
                    // in the negative form.
                    xNew.setAttribute("Op", btnConditionNegation.getSelection() ? "has not" : "has");
                    Element xEntity = doc.createElement("ENTITY");
                    xEntity.setAttribute("Name", strEntity);
                    xNew.appendChild(xEntity);
                }
                else {
                    xNew = doc.createElement("ATTR");
                    xNew.setAttribute("Name", strName);
                    // Boolean attributes get 'True' or 'False' as Op and no values.
                    if (strType.equals(COND_ATTR_BOOL))
                        xNew.setAttribute("Op", btnCondAttrYes.getSelection() ? "True" : "False");
                    else {
                        xNew.setAttribute("Op", cmbOperations.getText());
                        String[] values = textOperations.getText().split("\\r?\\n"); // one value per line
                        // Values are trimmed and blank lines skipped, so 'a', a blank line and '
                        // b' give two VALUE elements, a and b.
                        for (int i = 0; i < values.length; i++) {
                            if (values[i].trim().equals(""))
                                continue;
                            Element xValue = doc.createElement("VALUE");
                            xValue.setAttribute("Value", values[i].trim());
                            xNew.appendChild(xValue);
                        }
                    }
                }
                if (strCall.equals("Empty")) {  // add a condition
                    // clickedPredicate had its '+' removed earlier; an empty path means gCriterion
                    // itself.
                    Node xTarget = clickedPredicate.equals("") ? gCriterion : XPathAPI.selectSingleNode(gCriterion, clickedPredicate);
                    xTarget.appendChild(xNew);
                }
                else if (strCall.equals("or") || strCall.equals("and")) {   // combine with the clicked condition
                    Node xOld = XPathAPI.selectSingleNode(gCriterion, clickedPredicate);
                    Element xCond = doc.createElement("COND");
                    // Type becomes 'OR' or 'AND'. The COND takes the old predicate's place first
                    // and then receives it, so the order within the parent is kept.
                    xCond.setAttribute("Type", strCall.toUpperCase());
                    xOld.getParentNode().replaceChild(xCond, xOld);
                    xCond.appendChild(xOld);
                    xCond.appendChild(xNew);
                }
                else {  // replace the edited condition
                    Node xOld = XPathAPI.selectSingleNode(gCriterion, clickedPredicate);
                    if (xNew.getNodeName().equals("REL")) {   // keep the sub-predicate of the relationship
                        NodeList xSubs = XPathAPI.selectNodeList(xOld, "./REL|./ATTR|./COND");
                        for (int i = 0; i < xSubs.getLength(); i++)
                            xNew.appendChild(xSubs.item(i));
                    }
                    // Replacing an ATTR or COND drops the old node with its children; a REL keeps
                    // the sub-predicates moved over above.
                    xOld.getParentNode().replaceChild(xNew, xOld);
                }
                // Resets the pending action, marks unsaved changes and rebuilds the sentence from
                // the clone.
                strCall = "";
                bModified = true;
                toolBar.getItem(4).setEnabled(true);
                critTreeContextMenu.getItem(MENU_ACTION_SAVE).setEnabled(true);
                bAllowConditionEdit = false;
                DisableConditionPane();
                RefreshCriterionPanel();
            } catch (TransformerException ex) {
                RMWEclipsePlugin.log("ClipperSearchPage failed in btnConditionListener(): ", ex);
            }
        }
    };

    // Handles editing of a criterion description
    KeyAdapter textDescriptionKeyListener = new KeyAdapter() {
        public void keyReleased(KeyEvent e) {
            // Ignored while the root is selected, since there is no node to take the description.
            if (gCriterion == null)
                return;
            strStoreCritDescr = textDescription.getText();
            bModified = true;
            toolBar.getItem(4).setEnabled(true);
            critTreeContextMenu.getItem(MENU_ACTION_SAVE).setEnabled(true);
        }
    };

    // Handles model changing
    SelectionAdapter ModelChangedListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
            // bModified is cleared whatever the answer, so selectTreeViewerCriteria below does not
            // ask a second time.
            if (bModified && RMWUtil.displayQuestionDialog(RMWEclipsePlugin.getResourceString("clipper_save_criterion_dialog")))
                DoSave();
            bModified = false;
            // The model and its constructs are reloaded before the tree is rebuilt, because the
            // tree needs the new nodeModel.
            setModelNode();
            PopulateConstructsTable();
            setScopeInformation();
            DisableConditionPane();
            DisableConstrCondControls();
            clearTable(tblQuery);
            clearTable(tblConditionRels);
            clearTable(tblConditionAttrs);
            clearTable(tblEntityType);
            gCriterion = null;
            constructsPane.setEnabled(true);
            ClearTree(treeViewerCriteria.getItems()[0]);
            searchTabFolder.setSelection(0);  // Go to 'Criteria' tab
            PopulateCriteriaTree(RMWEclipsePlugin.getResourceString("clipper_search_tabs_general"), nodeModel, treeViewerCriteria.getItems()[0]);
            // Selecting the root resets the selection-dependent buttons through
            // selectTreeViewerCriteria.
            treeViewerCriteria.setSelection(new TreeItem[] {treeViewerCriteria.getItem(0)});
            MarkSelectedConstruct();    // Deselect all rows on 'Constructs' tab
            selectTreeViewerCriteria();
        }
    };

    // Handles the 'Cancel' button on the 'Constructs' tab
    SelectionAdapter constructsCancelListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
            // Cancelling drops unconfirmed check changes by marking the constructs again from
            // gCriterion.
            bAllowConstructsEdit = false;
            UnselectCriterionItem();
            MarkSelectedConstruct(); // Deselect wrong selected ones
        }
    };

    // Handles the 'Applies to' combo of the 'Condition' tab (cmbCondition)
    SelectionAdapter ConditionComboListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
            Table tbl;
            // Index 0 shows attributes; the negation box applies only to relationships.
            if(cmbCondition.getSelectionIndex() == 0) {
                tblConditionRels.setVisible(false);
                tblConditionAttrs.setVisible(true);
                condTableStackLayout.topControl =  tblConditionAttrs;
                btnConditionNegation.setVisible(false);
                tbl = tblConditionAttrs;
            }
            else {
                tblConditionRels.setVisible(true);
                tblConditionAttrs.setVisible(false);
                condTableStackLayout.topControl = tblConditionRels;
                btnConditionNegation.setVisible(true);
                tbl = tblConditionRels;
            }
            if (tbl.getSelectionIndex() == -1) {
                tbl.select(0);
                tbl.showSelection();
            }
            // The Boolean radios go back to Yes each time the list changes.
            btnCondAttrYes.setSelection(true);
            btnCondAttrNo.setSelection(false);
            if (tbl.getSelectionIndex() != -1)
                HandleConditionTableSelection(tbl.getItem(tbl.getSelectionIndex()));
        }
    };

    // Handles the 'Cancel' button on the 'Condition' tab
    SelectionAdapter conditionCancelListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
            // Clears the pending Or, And or add action and the edit mark.
            bAllowConditionEdit = false;
            strCall = "";
            UnselectCriterionItem();
            MarkSelectedConstruct(); // Deselect wrong selected ones
        }
    };

    // Handles the toolbar buttons
    SelectionAdapter ToolBarListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
            // Dispatches on tooltip text, compared with the same resource strings set in
            // createControl.
            if (((ToolItem)e.widget).getToolTipText().equals(RMWEclipsePlugin.getResourceString("clipper_new_criterion")))
                AddCriteriaNode(false);
            else if (((ToolItem)e.widget).getToolTipText().equals(RMWEclipsePlugin.getResourceString("clipper_new_folder")))
                AddCriteriaNode(true);
            else if (((ToolItem)e.widget).getToolTipText().equals(RMWEclipsePlugin.getResourceString("clipper_save_criterion_or_folder")))
                DoSave();
            else if (((ToolItem)e.widget).getToolTipText().equals(RMWEclipsePlugin.getResourceString("clipper_new_link")))
                AddLinkNode();
            else if (((ToolItem)e.widget).getToolTipText().equals(RMWEclipsePlugin.getResourceString("clipper_copy_criterion_or_folder")))
                CopySelectedNode();
            else if (((ToolItem)e.widget).getToolTipText().equals(RMWEclipsePlugin.getResourceString("clipper_paste_criterion_or_folder"))) {
                // Paste copies once; the buffer is then cleared and Paste disabled.
                CopyCriteriaNode(null, null, null, false);
                copyNode = null;
                toolBar.getItem(8).setEnabled(false); // Disable 'Paste'
            }
            else if (((ToolItem)e.widget).getToolTipText().equals(RMWEclipsePlugin.getResourceString("clipper_delete_criterion_or_folder")))
                DeleteCriteriaNode();
            else if (((ToolItem)e.widget).getToolTipText().equals(RMWEclipsePlugin.getResourceString("clipper_restore_defaults")))
                RestoreDefaults();
            else if (((ToolItem)e.widget).getToolTipText().equals(RMWEclipsePlugin.getResourceString("clipper_import_criterion_or_folder")))
                DoImport();
            else if (((ToolItem)e.widget).getToolTipText().equals(RMWEclipsePlugin.getResourceString("clipper_export_criterion_or_folder")))
                DoExport();
        }
    };

    // Handles popup menu items of the 'Criteria' tree
    SelectionAdapter criterionTreePopupListener = new SelectionAdapter() {
        public void widgetSelected(SelectionEvent e) {
            if (e.widget == null || ((MenuItem)e.widget).getParent() == null)
                return;
            // Dispatches on the text of the clicked menu item.
            String action = ((MenuItem)e.widget).getText();
            if (action.equals(RMWEclipsePlugin.getResourceString("clipper_new_criterion")))
                AddCriteriaNode(false);
            else if (action.equals(RMWEclipsePlugin.getResourceString("clipper_new_folder")))
                AddCriteriaNode(true);
            else if (action.equals(RMWEclipsePlugin.getResourceString("clipper_new_link")))
                AddLinkNode();
            else if (action.equals(RMWEclipsePlugin.getResourceString("clipper_save_criterion_or_folder_menu")))
                DoSave();
            else if (action.equals(RMWEclipsePlugin.getResourceString("clipper_delete_criterion_or_folder_menu")))
                DeleteCriteriaNode();
            else if (action.equals(RMWEclipsePlugin.getResourceString("clipper_restore_defaults_menu")))
                RestoreDefaults();
            else if (action.equals(RMWEclipsePlugin.getResourceString("clipper_copy_criterion_or_folder_menu")))
                CopySelectedNode();
            else if (action.equals(RMWEclipsePlugin.getResourceString("clipper_paste_criterion_or_folder_menu"))) {
                // As with the toolbar, the buffer is cleared after one paste and Paste is disabled
                // in both places.
                CopyCriteriaNode(null, null, null, false);
                copyNode = null;
                toolBar.getItem(8).setEnabled(false);
                critTreeContextMenu.getItem(MENU_ACTION_PASTE).setEnabled(false);
            }
            else if (action.equals(RMWEclipsePlugin.getResourceString("clipper_import_criterion_or_folder_menu")))
                DoImport();
            else if (action.equals(RMWEclipsePlugin.getResourceString("clipper_export_criterion_or_folder_menu")))
                DoExport();
            else if (action.equals(RMWEclipsePlugin.getResourceString("clipper_criterion_rename")))
                RenameCriteriaNode();
        }
    };

}
