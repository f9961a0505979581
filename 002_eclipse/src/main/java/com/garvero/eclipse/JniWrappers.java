/*
 * Declares native entry points that resolve against the JawinHelper library, which the constructor
 * loads the first time an instance is created. Each method returns an int status. The three
 * methods that take a StringBuffer get a mutable buffer that native code can write text into for
 * the caller.
 */
package com.garvero.eclipse;

public class JniWrappers
{
    public native int PlaceXMLFile(String szXMLFilePath, String szXML, String szSubmittedQueryXML);

    public native int LoadProgram(String szSubmittedQueryNode, String szIndexFilesSharedFolder, String szProgramGUID, String szSubmittedQueryXMLInSync);

    public native int ExpandNode(String szProgramGUID, String szContextName, String szSubmittedQueryXMLInSync);

    public native int GetExpandNodeResult(StringBuffer szSubmittedQueryXMLOutSync);

    public native int UnloadProgram(String szProgramGUID);

    public native int ExpandStmt(String szProgramGUID, String szContextName, String szSubmittedQueryXMLInSync);

    public native int GetExpandStmtResult(StringBuffer szSubmittedQueryXMLOutSync);

    public native int UpdateContext(String szSubmittedQueryNode);

    public native int GetUpdateContextResult(StringBuffer szContextModelXMLOutSync);

    /**
     * Static, so the load happens once per loaded class rather than once per instance; it is
     * cleared right after the first load.
     */
    private static boolean loadLibrary = true;

    public JniWrappers()
    {
    	if(loadLibrary)
    	{
        	Runtime.getRuntime().loadLibrary("JawinHelper");
        	loadLibrary = false;
    	}
    }
}
