/*
 * Holds the preference and property key strings for the plug-in and sets their defaults, both
 * fixed ones and ones read from the bundled data/maps.xml option map. loadOptionsFile parses that
 * map once into the static fOptionsFile, replaces each caption with a localized string, and then
 * configureOptionsFile prunes map entries whose source option the project, workspace or user
 * option templates do not support. Later lookups (initializeDefaultValues, getProperty,
 * getAttributeById) all read this cached, pruned document. Property reads go to the resource's
 * project info provider first, and keys with the "Project:" prefix can fall back to the workspace
 * preference store.
 */
package com.garvero.eclipse;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.options.RMWTemplateOptions;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.RMWModel;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xpath.XPathAPI;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.osgi.framework.Bundle;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

    /**
     * The constructor is private and every member is static, so the class is never instantiated
     * and is used only through its static members.
     */
    private PreferenceConstants() {}

    // ***************************************************************
    // *** Shared between Hypercode and Callie.
    // ***************************************************************
    public final static String PROJECT_ID_PREFIX = "Project:";

    /**
     * initializeDefaultValues gives this key a default of "", so getPreference returns an empty
     * path until the user sets one.
     */
    public final static String P_RMWPath = "Path To RMW Installation";
    public final static String PROPERTY_ID = "com.garvero.eclipse";

    /**
     * Defaults to true in initializeDefaultValues; the impact keys below get no fixed default
     * there and rely on an entry in maps.xml, if any.
     */
    public final static String LINK_PROGRAM_CONTEXT_TO_EDITOR = "Link_Program_Context_to_Editor";

    public final static String IMPACT_DISPLAY_COORDINATES = "HyperCode_Impact_DisplayCoordinates";
    public final static String IMPACT_DISPLAY_RELTYPES = "HyperCode_Impact_DisplayRelType";
    public final static String IMPACT_DISPLAY_OFFSETS = "HyperCode_Impact_DisplayOffsets";
    public final static String IMPACT_RELATIONSHIPS_INTRA = "HyperCode_Impact_Relationships_Intra";
    public final static String IMPACT_RELATIONSHIPS_INTER = "HyperCode_Impact_Relationships_Inter";
    public final static String IMPACT_CONTROLONLY = "HyperCode_Impact_Control";
    public final static String IMPACT_SELFDEPENDENCES = "HyperCode_Impact_SelfDependences";
    public final static String IMPACT_SUBITEMS = "HyperCode_Impact_Subitems";
    public final static String IMPACT_REDEFINES = "HyperCode_Impact_Redefines";
    public final static String IMPACT_FILTER = "HyperCode_Impact_Filter";

    public final static String IMPACT_REPORT_ATTRS = "HyperCode_ImpactReport_ReportAttrs";

    public final static String CALLIE_LINKWITHEDITOR = "Callie_Link_With_Editor";

    /**
     * Along with the color keys below, these have no fixed default here, so without a maps.xml
     * default getString returns "" for them.
     */
    public final static String CALL_DEPTH = "HyperCode_Callie_CallDepth";
    public final static String CALLER_DEPTH = "HyperCode_Callie_CallerDepth";
    public final static String DEFAULT_BOX_COLOR = "HyperCode_Callie_DefaultColor";
    public final static String SELECTED_BOX_COLOR = "HyperCode_Callie_SelectedColor";
    /**
     * SHOW_GOTO, SHOW_PERFORM and SHOW_FOLLOWS default to true and MERGE_LINKS to false in
     * initializeDefaultValues.
     */
    public final static String SHOW_GOTO = "Show_GOTO";
    public final static String SHOW_PERFORM = "Show_PERFORM";
    public final static String SHOW_FOLLOWS = "Show_FOLLOWS";
    public final static String MERGE_LINKS = "Merge_Duplicate_Links";
    public final static String CALLIE_LAYOUT_MODE = "Callie_Layout_Mode";

    public final static String FLOWCHART_LINKWITHEDITOR = "Flowchart_Link_With_Editor";

    /**
     * Defaults to true, set before maps.xml is read, so it still exists if that file fails to
     * load.
     */
    public final static String LINK_REPOSITORY_VIEW_TO_EDITOR = "Link_Repository_View_to_Editor";

    // ***************************************************************
    // *** General
    // ***************************************************************
    public final static String REGISTRATION_EXTENSION_COBOL = "Registration_Extension_Cobol";

    /**
     * The store and provider match these key strings exactly, so renaming a value orphans any
     * setting already saved under the old string.
     */
    public final static String GENERAL_DESCRIPTION = "General_Description";
    public final static String GENERAL_SAVE_DIRECTORY = "General_Save_Directory";
    public final static String GENERAL_CALL_STATEMENTS = "General_Call_Statements";
    public final static String GENERAL_CREATED = "General_Created";
    public final static String GENERAL_CYCLOMATIC_COMPLEXITY = "General_Cyclomatic_Complexity";
    public final static String GENERAL_DATA_ELEMENTS = "General_Data_Elements";
    public final static String GENERAL_DEREFERENCED = "General_Dereferenced";
    public final static String GENERAL_DIALECT = "General_Dialect";
    public final static String GENERAL_ENVIRONMENT = "General_Environment";
    public final static String GENERAL_EXECUTABLE_STATEMENTS = "General_Executable_Statements";
    public final static String GENERAL_INCLUDE_STATEMENTS = "General_Include_Statements";
    public final static String GENERAL_IO_STATEMENTS = "General_IO_Statements";
    public final static String GENERAL_LINES_OF_CODE = "General_Lines_Of_Code";
    public final static String GENERAL_ROOT_PROGRAM = "General_Root_Program";
    public final static String GENERAL_ONLINE_FLAG = "General_Online_Flag";
    public final static String GENERAL_ORIGINAL_SOURCE = "General_Original_Source";
    public final static String GENERAL_PARSE_STATUS = "General_Parse_Status";
    public final static String GENERAL_SOURCE_LINES = "General_Source_Lines";
    public final static String GENERAL_VIEW = "General_View";
    public final static String GENERAL_TOOL_TIPS = "General_Tool_Tips";
    public final static String GENERAL_RELATIONSHIPS = "General_Relationships";
    public final static String GENERAL_USE_DESCRIPTIONS = "General_Use_Descriptions";
    public final static String GENERAL_SHOW_EXTENSIONS = "General_Show_Extensions";
    public final static String GENERAL_FILTER_NAME = "General_Filter_Name";

    // ***************************************************************
    // *** Registration
    // ***************************************************************
    public final static String REGISTRATION_IGNORE = "Registration_Ignore";

    /**
     * Most source kinds have a base key and a matching _Numeration key, but the value strings do
     * not share one case style (compare Registration_IDMSSCHEMA with
     * Registration_IDMSSchema_Numeration), so always use the constants and never rebuild the
     * strings.
     */
    public final static String REGISTRATION_BMS = "Registration_BMS";
    public final static String REGISTRATION_BMS_NUMERATION = "Registration_BMS_Numeration";
    public final static String REGISTRATION_COBOL = "Registration_Cobol";
    public final static String REGISTRATION_COBOL_REMOVE = "Registration_Cobol_Remove";
    public final static String REGISTRATION_COBOL_NUMERATION = "Registration_Cobol_Numeration";
    public final static String REGISTRATION_CONTROLCARDS = "Registration_ControlCards";
    public final static String REGISTRATION_COPYBOOK = "Registration_Copybook";
    public final static String REGISTRATION_COPYBOOK_REMOVE = "Registration_Copybook_Remove";
    public final static String REGISTRATION_COPYBOOK_NUMERATION = "Registration_Copybook_Numeration";
    public final static String REGISTRATION_CSD = "Registration_CSD";
    public final static String REGISTRATION_CSD_NUMERATION = "Registration_CSD_Numeration";
    public final static String REGISTRATION_DBD = "Registration_DBD";
    public final static String REGISTRATION_DBD_NUMERATION = "Registration_DBD_Numeration";
    public final static String REGISTRATION_DBDDS = "Registration_DBDDS";
    public final static String REGISTRATION_DEVICEDDS = "Registration_DEVICEDDS";
    public final static String REGISTRATION_DDL = "Registration_DDL";
    public final static String REGISTRATION_DDL_NUMERATION = "Registration_DDL_Numeration";
    public final static String REGISTRATION_DMS = "Registration_DMS";
    public final static String REGISTRATION_DMS_NUMERATION = "Registration_DMS_Numeration";
    public final static String REGISTRATION_DPS = "Registration_DPS";
    public final static String REGISTRATION_ECL = "Registration_ECL";
    public final static String REGISTRATION_ECLINCLUDE = "Registration_ECLINCLUDE";
    public final static String REGISTRATION_FCT = "Registration_FCT";
    public final static String REGISTRATION_FCT_NUMERATION = "Registration_FCT_Numeration";
    public final static String REGISTRATION_IDMSSCHEMA = "Registration_IDMSSCHEMA";
    public final static String REGISTRATION_IDMSSCHEMA_NUMERATION = "Registration_IDMSSchema_Numeration";
    public final static String REGISTRATION_JCL = "Registration_JCL";
    public final static String REGISTRATION_JCL_NUMERATION = "Registration_JCL_Numeration";
    public final static String REGISTRATION_JCLPROC = "Registration_JCLPROC";
    public final static String REGISTRATION_JCLPROC_NUMERATION = "Registration_JCLProc_Numeration";
    public final static String REGISTRATION_MFS = "Registration_MFS";
    public final static String REGISTRATION_MFS_NUMERATION = "Registration_MFS_Numeration";
    public final static String REGISTRATION_MFSINCLUDE = "Registration_MFSINCLUDE";
    public final static String REGISTRATION_MFSINCLUDE_NUMERATION = "Registration_MFSInclude_Numeration";
    public final static String REGISTRATION_PCT = "Registration_PCT";
    public final static String REGISTRATION_PCT_NUMERATION = "Registration_PCT_Numeration";
    public final static String REGISTRATION_PLI = "Registration_PLI";
    public final static String REGISTRATION_PLI_NUMERATION = "Registration_PLI_Numeration";
    public final static String REGISTRATION_PLIINCLUDE = "Registration_PLIINCLUDE";
    public final static String REGISTRATION_PLIINCLUDE_NUMERATION = "Registration_PLIINCLUDE_Numeration";
    public final static String REGISTRATION_PSB = "Registration_PSB";
    public final static String REGISTRATION_PSB_NUMERATION = "Registration_PSB_Numeration";
    public final static String REGISTRATION_VALTAB = "Registration_VALTAB";
    public final static String REGISTRATION_VALTAB_NUMERATION = "Registration_VALTAB_Numeration";
    public final static String REGISTRATION_DOCFILE = "Registration_DOCFILE";

    /**
     * These two encoding keys are stored under the plain strings shown and get no fixed default in
     * this class.
     */
    public final static String REGISTRATION_LEGACYSOURCESENCODING = "Registration_LegacySourcesEncoding";
    public final static String REGISTRATION_OBJECTCOMPUTERENCODING = "Registration_ObjectComputerEncoding";

    public final static String REGISTRATION_REMOVENUMERATION = "Registration_RemoveNumeration";
    public final static String REGISTRATION_EXPANDTABS = "Registration_ExpandTabs";

    public final static String REGISTRATION_DEFSOURCEDIR = "Registration_DefSourceDir";
    public final static String REGISTRATION_DONTCHANGEDIR = "Registration_DontChangeDir";
    public final static String REGISTRATION_DEFEXPORTDIR = "Registration_DefExportDir";
    
    public final static String REGISTRATION_NATDA = "Registration_NATDA";
    public final static String REGISTRATION_NATDDM = "Registration_NATDDM";
    public final static String REGISTRATION_NATURAL = "Registration_NATURAL";
    public final static String REGISTRATION_NATSUBROUTINE = "Registration_NATSUBROUTINE";
    public final static String REGISTRATION_NATINCLUDE = "Registration_NATINCLUDE";
    public final static String REGISTRATION_NATMAP = "Registration_NATMAP";

    // ***************************************************************
    // *** Verification
    // ***************************************************************
    public final static String VERIFICATION_COBOL_DIALECT = "Verification_Cobol_Dialect";
    /**
     * As elsewhere, the stored key is the string value and not the constant name.
     */
    public final static String VERIFICATION_CURRENCY = "Verification_Currency";
    public final static String VERIFICATION_OLDCOPY = "Verification_OldCopy";
    public final static String VERIFICATION_PRESERVEDIALECT = "Verification_PreserveDialect";
    public final static String VERIFICATION_SQLDIALECT = "Verification_SqlDialect";
    public final static String VERIFICATION_IGNOREDUPLICATESEP = "Verification_IgnoreDuplicatesEP";

    public final static String VERIFICATION_BMS_RELAXEDPARSING = "Verification_BMS_RelaxedParsing";

    public final static String VERIFICATION_COBOL_ENABLEHYPERCODE = "Verification_COBOL_EnableHyperCode";
    public final static String VERIFICATION_COBOL_XREFERD = "Verification_COBOL_XrefERD";
    public final static String VERIFICATION_COBOL_DEADCODEANALYSIS = "Verification_COBOL_DeadCodeAnalysis";
    public final static String VERIFICATION_COBOL_DEBUGGING = "Verification_COBOL_Debugging";
    public final static String VERIFICATION_COBOL_CREATEADDITIONALENTRY = "Verification_COBOL_CreateAdditionalEntry";
    public final static String VERIFICATION_COBOL_CREATEADDITIONALENTRY_TEXT = "Verification_COBOL_CreateAdditionalEntry_TEXT";
    public final static String VERIFICATION_COPYBOOK_RELAXEDPARSING = "Verification_COPYBOOK_RelaxedParsing";
    public final static String VERIFICATION_COPYBOOK_KEYWORDSASIDENTIFIERS = "Verification_COPYBOOK_KeywordsAsIdentifiers";

    public final static String VERIFICATION_DDL_RELAXEDPARSING = "Verification_DDL_RelaxedParsing";
    public final static String VERIFICATION_DDL_STRIPNUMERATION = "Verification_DDL_StripNumeration";
    public final static String VERIFICATION_DDL_ENABLEQUOTEDSQL = "Verification_DDL_EnableQuotedSQL";

    public final static String VERIFICATION_DEVICEDDS_RELAXEDPARSING = "Verification_DEVICEDDS_RelaxedParsing";
    public final static String VERIFICATION_DPS_RELAXEDPARSING = "Verification_DPS_RelaxedParsing";
    
    public final static String VERIFICATION_ECL_RELAXEDPARSING = "Verification_ECL_RelaxedParsing";
    public final static String VERIFICATION_ECL_TRUNCATEABSOLUTENAMES = "Verification_ECL_TruncateAbsoluteNames";
    public final static String VERIFICATION_ECL_ABSOLUTESUFFIX = "Verification_ECL_AbsoluteSuffix";
    public final static String VERIFICATION_ECL_XREFERD = "Verification_ECL_XrefERD";
    public final static String VERIFICATION_ECL_ENABLECALLINGCHAINSANALYSIS = "Verification_ECL_EnableCallingChainsAnalysis";

    public final static String VERIFICATION_JCL_ALLOWINSTREAMDATA = "Verification_JCL_AllowInstreamData";
    public final static String VERIFICATION_JCL_XREFERD = "Verification_JCL_XrefERD";
    public final static String VERIFICATION_JCL_ENABLESYSPROGRAMSANALYSIS = "Verification_JCL_EnableSysProgramsAnalysis";
    public final static String VERIFICATION_JCL_ENABLECALLINGCHAINSANALYSIS = "Verification_JCL_EnableCallingChainsAnalysis";
    public final static String VERIFICATION_JCL_ALIASES = "Verification_JCL_Aliases";

    public final static String VERIFICATION_MFS_RELAXEDPARSING = "Verification_MFS_RelaxedParsing";

    public final static String VERIFICATION_PCT_FORIMS = "Verification_PCT_ForIMS";

    public final static String VERIFICATION_PLI_DIALECT = "Verification_PLI_Dialect";
    public final static String VERIFICATION_PLI_LEFTINMARGIN = "Verification_PLI_Leftinmargin";
    public final static String VERIFICATION_PLI_RIGHTINMARGIN = "Verification_PLI_Rightinmargin";
    public final static String VERIFICATION_PLI_LEFTOUTMARGIN = "Verification_PLI_Leftoutmargin";
    public final static String VERIFICATION_PLI_RIGHTOUTMARGIN = "Verification_PLI_Rightoutmargin";
    public final static String VERIFICATION_PLI_LOWERNAMES = "Verification_PLI_LowerNames";
    public final static String VERIFICATION_PLI_UPPERNAMES = "Verification_PLI_UpperNames";
    public final static String VERIFICATION_PLI_NOT = "Verification_PLI_Not";
    public final static String VERIFICATION_PLI_OR = "Verification_PLI_Or";
    public final static String VERIFICATION_PLI_CURRENCY = "Verification_PLI_Currency";
    public final static String VERIFICATION_PLI_ENABLEHYPERCODE = "Verification_PLI_EnableHyperCode";
    public final static String VERIFICATION_PLI_XREFERD = "Verification_PLI_XrefERD";
    public final static String VERIFICATION_PLI_USEDBSCHEMA = "Verification_PLI_UseDbSchema";

    public final static String VERIFICATION_NATURAL_DIALECT = "Verification_Natural_Dialect";
    public final static String VERIFICATION_NATURAL_LINENUMBERSTEP = "Verification_Natural_LineNumberStep";
    /**
     * The value is written "NATURAL" while the dialect key above uses "Natural"; lookups are
     * case-sensitive, so the two must not be normalized.
     */
    public final static String VERIFICATION_NATURAL_STEPVALUE = "Verification_NATURAL_StepValue";
    public final static String VERIFICATION_NATURAL_ENABLEHYPERCODE = "Verification_NATURAL_EnableHyperCode";
    public final static String VERIFICATION_NATURAL_XREFERD = "Verification_NATURAL_XrefERD";
    public final static String VERIFICATION_NATURAL_LIBRARYSUPPORT = "Verification_NATURAL_LibrarySupport";
    public final static String VERIFICATION_NATURAL_RELAXEDPARSING = "Verification_NATURAL_RelaxedParsing";
    
    public final static String VERIFICATION_MICROFOCUS_BINARYSTORAGE = "Verification_MicroFocus_BinaryStorage";
    public final static String VERIFICATION_MICROFOCUS_ENABLEMFCOMMENTS = "Verification_MicroFocus_EnableMFComments";
    public final static String VERIFICATION_MICROFOCUS_PERFORMTYPE = "Verification_MicroFocus_PerformType";
    
    /**
     * The stored key is "Verification_UnisysUCS_ASCIICompat", which does not share the constant's
     * MicroFocus prefix; any code or maps.xml entry that refers to it by literal must use that
     * string.
     */
    public final static String VERIFICATION_MICROFOCUS_ASCIICOMPAT = "Verification_UnisysUCS_ASCIICompat";
    public final static String VERIFICATION_PROJECT = "VerificationProject";

    // ***************************************************************
    // *** IRT
    // ***************************************************************
    public final static String IRT_AUTOCLASSIFY = "IRT_AutoClassify";
    /**
     * IRT keys have no fixed default here.
     */
    public final static String IRT_LEVEL = "IRT_Level";
    public final static String IRT_STEP = "IRT_Step";
    public final static String IRT_DEFAULTTYPE = "IRT_DefaultType";

    // ***************************************************************
    // *** SysPrograms Tab
    // ***************************************************************
    public final static String SYSPROGRAMS_SYSPROGRAMLIST = "SysPrograms_SysProgramList";

    // ***************************************************************
    // *** BatchView
    // ***************************************************************
    public final static String BATCHVIEW_USERNAME = "BatchView_UserNames";
    /**
     * One color key for each kind of batch link: job, proc, program and data set, taken in pairs.
     */
    public final static String BATCHVIEW_JOBTOJOB_COLOR = "BatchView_JobToJob_Color";
    public final static String BATCHVIEW_JOBTOPROC_COLOR = "BatchView_JobToProc_Color";
    public final static String BATCHVIEW_JOBTOPGM_COLOR = "BatchView_JobToPgm_Color";
    public final static String BATCHVIEW_JOBTODS_COLOR = "BatchView_JobToDS_Color";
    public final static String BATCHVIEW_PROCTOPGM_COLOR = "BatchView_ProcToPgm_Color";
    public final static String BATCHVIEW_PROCTOPROC_COLOR = "BatchView_ProcToProc_Color";
    public final static String BATCHVIEW_PROCTODDS_COLOR = "BatchView_ProcToDS_Color";
    public final static String BATCHVIEW_PGMTODS_COLOR = "BatchView_PgmToDS_Color";

    /**
     * Initialize default preference values.
     */
    public static void initializeDefaultValues(IPreferenceStore store) {
        // Fixed defaults come first; a maps.xml entry with the same id runs later and replaces
        // them, because setDefault overwrites an earlier default.
        store.setDefault(P_RMWPath, "");
        store.setDefault(LINK_PROGRAM_CONTEXT_TO_EDITOR, true);
        store.setDefault(CALLIE_LINKWITHEDITOR, true);

        store.setDefault(SHOW_FOLLOWS, true);
        store.setDefault(SHOW_GOTO, true);
        store.setDefault(SHOW_PERFORM, true);
        store.setDefault(MERGE_LINKS, false);

        store.setDefault(LINK_REPOSITORY_VIEW_TO_EDITOR, true);

        try {
            // Returns the cached, already pruned document, so only options that survived
            // configureOptionsFile get defaults; if loading failed this is null and the next line
            // throws into the catch below, leaving only the fixed defaults.
            Document defs = loadOptionsFile();
            // "//map" selects map elements at any depth, including nested ones.
            NodeList results = XPathAPI.selectNodeList(defs.getDocumentElement(), "//map");
            for (int i = 0; results != null && i < results.getLength(); i++) {
                // getXMLAttribute returns "" for a missing attribute, so a map without a default
                // gets the string default "", and one without an id gets a default stored under
                // the empty key.
                String def = getXMLAttribute(results.item(i), "default");
                String id = getXMLAttribute(results.item(i), "id");

                // The match is exact and case-sensitive: "true" becomes a boolean default, while
                // "True" or "1" is stored as a string default.
                if (def.compareTo("true") == 0) {
                    store.setDefault(id, true);
                } else if (def.compareTo("false") == 0) {
                    store.setDefault(id, false);
                } else {
                    store.setDefault(id, def);
                }
            }
        } catch (Exception e) {
            /* ignore exceptions */
        }
    }

    /**
     * Depends on the plug-in singleton, so these helpers work only after RMWEclipsePlugin has been
     * activated.
     */
    public static IPreferenceStore getPreferenceStore() {
        return RMWEclipsePlugin.getDefault().getPreferenceStore();
    }

    public static String getPreference(String key) {
        IPreferenceStore iPr = getPreferenceStore();
        // For a key with no value and no default, IPreferenceStore.getString returns "".
        return iPr.getString(key);
    }

    public static void setPreference(String key, String newValue) {
        IPreferenceStore iPr = getPreferenceStore();
        // Stores the value as a string; a boolean preference written this way reads back through
        // getBoolean only if the text is "true".
        iPr.setValue(key, newValue);
    }

    /**
     * Resolves a property for a resource, first from its project provider and then, for "Project:"
     * keys, possibly from the workspace store. The switch is decided by the map's enclosing page
     * element: that page's name is itself read as a resource property, and if it is null or
     * "false" the workspace preference named by the key without its prefix is used. Example: key
     * "Project:X" inside a page named "P" whose property "P" is "false" returns getString("X").
     * Any failure in this lookup returns "<error-getProperty>".
     */
    public static String getProperty(String key, Object resource) {
        String value = "";
        // This provider value is kept unless the "Project:" fallback below replaces it.
        value = getResourceProperty(key, resource);

        {
            // look at maps.xml to see if we need to use workspace
            // preferences,etc.
            if (key.startsWith(PROJECT_ID_PREFIX)) {
                // A null result here (load failure) throws inside the try below and yields the
                // error marker.
                Document map = loadOptionsFile();
                Node node;
                NodeList results;

                try {
                    results = XPathAPI.selectNodeList(map.getDocumentElement(),
                            "//map[@id='" + key + "']");
                    // If no map has this id, item(0) is null and the loop below throws, so an
                    // unknown "Project:" key returns "<error-getProperty>" and not the resource
                    // value.
                    node = results.item(0);
                    // back up to the page
                    while (node.getNodeName().compareTo("page") != 0) {
                        // Walks up the ancestors to the nearest page element; if none exists the
                        // walk reaches the document node, whose parent is null, and it ends in the
                        // error marker.
                        node = node.getParentNode();
                    }
                    // grab the page name and see if it's associated with a flag
                    String attrName = getXMLAttribute(node, "name");
                    // If the page has no name attribute, attrName is "" and getResourceProperty
                    // returns "<error-getResourceProperty-2>", which is neither null nor "false",
                    // so the resource value is kept.
                    String useProperties = getResourceProperty(attrName, resource);
                    // Any page flag other than null or exactly "false", including "" from a
                    // resource with no provider, leaves the project-level value in place.
                    if (useProperties == null || useProperties.compareTo("false") == 0) {

                        IPreferenceStore iPr = getPreferenceStore();
                        // Strips the prefix, so "Project:Foo" reads the workspace preference
                        // "Foo".
                        String prefName = key
                                .substring(PreferenceConstants.PROJECT_ID_PREFIX.length());
                        value = iPr.getString(prefName);
                    }
                } catch (Exception ex) {
                    // This replaces even a valid resource value read earlier, so callers must
                    // compare against this marker and not only test for empty.
                    value = "<error-getProperty>";
                }
            }
        }
        return value;
    }

    /**
     * Reads one property from whichever IProjectInfoProvider the model returns for the resource.
     */
    public static String getResourceProperty(String key, Object resource) {

        String value;
        // A null key throws NullPointerException here; an empty key returns a fixed error marker
        // without touching the model.
        if (key.compareTo("") != 0) {
            IProjectInfoProvider provider = RMWModel.getRMWModel()
                    .getProjectProvider(resource);
            // A resource with no provider yields "" and not null.
            value = (provider != null) ? provider.getProperty(resource, key) : "";
        } else {
            value = "<error-getResourceProperty-2>";
        }
        return value;
    }

    /**
     * Expects an element: a node whose getAttributes() is null, such as text, throws here, unlike
     * getXmlAttributeByName, which checks each step.
     */
    public static String getXMLAttribute(Node n, String attr) {

        Node item = n.getAttributes().getNamedItem(attr);
        if (item != null)
            return item.getNodeValue();
        return "";
    }

    /**
     * Process-wide cache of the parsed and pruned maps.xml, shared by every lookup; it stays null
     * after a failed load, so each later call tries to load again.
     */
    static Document fOptionsFile = null;

    /**
     * Returns the cached document or builds it: parse, localize the captions, then prune with
     * configureOptionsFile. Captions and pruning are applied once per successful parse, because
     * later calls return early with the edited document.
     */
    public static Document loadOptionsFile() {
        // Once set, the document is never reloaded, so changes to maps.xml or to option support
        // take effect only in a new session.
        if (fOptionsFile != null) {
            return fOptionsFile;
        }

        try {
            Bundle bnd = Platform.getBundle("com.garvero.eclipse");
            // Finds the root of the com.garvero.eclipse bundle to serve as the base URL for the
            // map file.
            URL baseurl = Platform.find(bnd, new Path("/"));

            // The file is resolved as data/maps.xml relative to the bundle root, with the path
            // built from URL slashes.
            URL fileName = new URL(baseurl, "/data/maps.xml");

            // Any parse, I/O or XPath error resets the cache to null, so a half-localized document
            // is never kept.
            try {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

                InputStream in = fileName.openStream();
                try {
                    fOptionsFile = docBuilder.parse(in);
                } finally {
                    // Closes the stream in finally so that a parse failure does not leak it.
                    in.close();
                }

                // Translate all of the nodes that include the 'caption'
                // attribute
                NodeList results = XPathAPI.selectNodeList(fOptionsFile.getDocumentElement(),
                        "//map[@caption]");
                for (int i = 0; i < results.getLength(); i++) {
                    // The caption's current value is used as a resource key, and the localized
                    // string replaces it in place, so the caption attributes hold display text
                    // after loading.
                    String caption = getXmlAttributeByName(results.item(i), "caption");
                    // set the node value with a localized value
                    results.item(i).getAttributes().getNamedItem("caption")
                            .setNodeValue(RMWEclipsePlugin.getResourceString(caption));
                }
            } catch (Exception e) {
                // On failure the method still calls configureOptionsFile with null, whose XPath
                // call throws and is swallowed, and null is returned to the caller.
                fOptionsFile = null;
            }
        } catch (MalformedURLException e) {
            fOptionsFile = null;
        }

        // Runs after every parse, so pruning depends on the option templates available at that
        // moment.
        configureOptionsFile(fOptionsFile);

        return fOptionsFile;
    }

    /**
     * Edits the document in place in two passes: the first drops map elements whose src option is
     * not supported by the template named in their from attribute, and the second drops maps that
     * are left with child nodes but no child elements. Any failure, including a LegacyException
     * from building the templates, leaves the document as far as it got.
     */
    private static void configureOptionsFile(Document optionsFile) {

        try {
            // Builds one template per scope once and reuses them for every map node, and does not
            // build a new one per node.
            RMWTemplateOptions pOptions = new RMWTemplateOptions(RMWTemplateOptions.PROJECT_OPTIONS);
            RMWTemplateOptions wOptions = new RMWTemplateOptions(RMWTemplateOptions.WORKSPACE_OPTIONS);
            RMWTemplateOptions uOptions = new RMWTemplateOptions(RMWTemplateOptions.USER_OPTIONS);
            try {
                // 1st pass, remove all nodes representing disabled options
                NodeList map = XPathAPI.selectNodeList(optionsFile, "//map");
                for (int i = 0; i < map.getLength(); i++) {

                    RMWTemplateOptions options = null;

                    String from = getXMLAttribute(map.item(i), "from");
                    String src = getXMLAttribute(map.item(i), "src");
                    // Removes the literal text ='*' wherever it occurs, so a src of Foo='*' is
                    // checked as Foo.
                    src = src.replaceAll("[=]['][*][']", "");

                    // Only the exact values project, workspace and user pick a template; any other
                    // or missing from leaves options null and the node is kept.
                    if (from.compareTo("project") == 0) {
                        options = pOptions;
                    }

                    else if (from.compareTo("workspace") == 0) {
                        options = wOptions;
                    }

                    else if (from.compareTo("user") == 0) {
                        options = uOptions;
                    }

                    // Nodes with an empty src are never removed in this pass.
                    if (options != null && src.compareTo("") != 0) {
                        // test to see if the corresponding option is supported
                        if (!options.checkAttribute(src)) {
                            // remove this node
                            map.item(i).getParentNode().removeChild(map.item(i));
                        }
                    }
                }

                // 2nd pass, remove map nodes that have children but no
                // element children

                map = XPathAPI.selectNodeList(optionsFile, "//map");
                // Re-selects after pass one so that removed nodes are not visited again.
                for (int i = 0; i < map.getLength(); i++) {
                    // Catches maps whose element children were all removed in pass one and only
                    // text or comment nodes remain; a map with no children at all is kept.
                    if (countElementNodes(map.item(i)) == 0
                            && map.item(i).getChildNodes().getLength() > 0) {
                        // remove this node
                        map.item(i).getParentNode().removeChild(map.item(i));
                    }
                }
            } catch (Exception e) {
                // nothing here
            }
        } catch (LegacyException ex) {
            // nothing here
        }

    }

    public static String getAttributeById(String id, String attribute) {
        String attr = "";

        Document map = loadOptionsFile();
        NodeList results = null;

        try {
            // The id is put into the XPath between single quotes; a null document or any XPath
            // error lands in the catch and the method returns "".
            results = XPathAPI.selectNodeList(map.getDocumentElement(), "//map[@id='" + id + "']");
        } catch (Exception e) {
            results = null;
        }

        // Uses only the first map with this id; later duplicates are ignored.
        if (results != null && results.getLength() > 0) {
            Node item = results.item(0).getAttributes().getNamedItem(attribute);
            if (item != null) {
                attr = item.getNodeValue();
            }
        }
        return attr;
    }

    /**
     * Null-safe form of getXMLAttribute that returns "" for a null node, a node with no attribute
     * map, a missing attribute or a null value.
     */
    public static String getXmlAttributeByName(Node n, String name) {
        if (n == null) {
            return "";
        } else if (n.getAttributes() == null) {
            return "";
        } else if (n.getAttributes().getNamedItem(name) == null) {
            return "";
        } else if (n.getAttributes().getNamedItem(name).getNodeValue() == null) {
            return "";
        } else {
            return n.getAttributes().getNamedItem(name).getNodeValue();
        }
    }

    /**
     * Writes through the resource's project provider; a null or empty name, or a resource with no
     * provider, is ignored without any error.
     */
    public static void setResourceProperty(Object resource, String name, String value) {
        if (name != null && name.compareTo("") != 0) {
            IProjectInfoProvider provider = RMWModel.getRMWModel()
                    .getProjectProvider(resource);
            if (provider != null)
                provider.setProperty(resource, name, value);
        }
    }

    /**
     * Same as setResourceProperty with the same arguments; unlike getProperty, it has no
     * "Project:" handling and never writes to the workspace store.
     */
    public static void setProperty(Object resource, String name, String value) {
        setResourceProperty(resource, name, value);
    }

    /**
     * Counts only direct children of element type, not deeper ones, ignoring text, comment and
     * other node types; configureOptionsFile uses it to find maps with no remaining element
     * children.
     */
    private static int countElementNodes(Node n) {
        int num = 0;
        for (int i = 0; i < n.getChildNodes().getLength(); i++) {
            if (n.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE) {
                num++;
            }
        }
        return num;
    }

}
