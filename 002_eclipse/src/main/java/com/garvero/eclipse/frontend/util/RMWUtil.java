package com.garvero.eclipse.frontend.util;

import com.garvero.cedarbridge.LegacyException;
import com.garvero.cedarbridge.hypercode.HCObject;
import com.garvero.cedarbridge.repository.IRntObject;
import com.garvero.cedarbridge.repository.Repository;
import com.garvero.eclipse.PreferenceConstants;
import com.garvero.eclipse.RMWEclipsePlugin;
import com.garvero.eclipse.model.IProjectInfoProvider;
import com.garvero.eclipse.model.RMWModel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Node;

/** This class presents the prompt dialog to the user
 *
 */
public class RMWUtil {
    
    
    
    /** Returns a workbench shell object
     *
     * @return Workbench shell object's instance
     */
    public static Shell getShell() {
        // This is null when no workbench window is active, for example when called off the UI
        // thread. A shared top-level shell then parents the dialog instead.
        IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        Shell shell;
        if (workbenchWindow != null) {
            shell = workbenchWindow.getShell();
        } else {
            if (fallbackShell == null || fallbackShell.isDisposed()) {
                fallbackShell = new Shell();
            }
            shell = fallbackShell;
        }
        return shell;
    }
    
    private static Shell fallbackShell;
    
    /** The API takes the text message input from the consumer and displays it in a modal confirm dialog
     * @param msg Message that needs to be displayed to the user
     * @return true if the user selects Ok else false if user selects Cancel
     */
    public static boolean displayConfirmDialog( String msg ) {
        return MessageDialog.openConfirm(
                getShell(),
                RMWEclipsePlugin.getResourceString("clipper_msgbox_title"),
                msg);
        
    }
    
    /** The API takes the text message input from the consumer and displays it in a modal question dialog
     * @param msg Message that needs to be displayed to the user
     * @return true if the user selects Yes else false if user selects No
     */
    public static boolean displayQuestionDialog( String msg ) {
        return MessageDialog.openQuestion(
                getShell(),
                RMWEclipsePlugin.getResourceString("clipper_msgbox_title"),
                msg);
        
    }
    
    /** The API takes the text message input from the consumer and displays it in a modal warning dialog
     * @param msg Message that needs to be displayed to the user
     */
    public static void displayWarningDialog( String msg ) {
        MessageDialog.openWarning(
                getShell(),
                RMWEclipsePlugin.getResourceString("clipper_msgbox_title"),
                msg);
        
    }
    
    /** The API takes the text message as input from the consumer and displays it in a modal input dialog
     * @param msg Message that needs to be displayed to the user
     * @return Text input value entered by the user
     */
    public static String displayInputDialog( String msg ) {
        
        String title = RMWEclipsePlugin.getResourceString("clipper_msgbox_title");
        Shell shell = getShell();
        // Accepts any text, so OK stays enabled even for empty input.
        IInputValidator dialogValidator = new IInputValidator() {
            public String isValid(String newText) {
                return null;
            }
        };
        InputDialog dialog = new InputDialog(
                shell,
                title,
                msg,
                "",
                dialogValidator);
        int result = dialog.open();
        // Returns null only on Cancel or close. OK with nothing typed returns an empty string, so
        // callers must tell the two apart.
        if (result == InputDialog.OK) {
            return dialog.getValue();
        } else {
            return null;
        }
    }
    
    /** The API takes the text message input from the consumer and displays it in a modal multi option confirmation dialog
     * @param msg Message that needs to be displayed to the user
     * @return 0 to 3 resembling the index of the button clicked
     */
    public static int displayMultiConfirmDialog( String msg ) {
        // Initialize a message dialog
        String[] strarButtonLabels = { RMWEclipsePlugin.getResourceString("RMWUtil_displayMultiConfirmDialog_strarButtonLabels_0"),
                RMWEclipsePlugin.getResourceString("RMWUtil_displayMultiConfirmDialog_strarButtonLabels_1"),
                RMWEclipsePlugin.getResourceString("RMWUtil_displayMultiConfirmDialog_strarButtonLabels_2"),
                RMWEclipsePlugin.getResourceString("RMWUtil_displayMultiConfirmDialog_strarButtonLabels_3") };
        // Button 0 is the default. open blocks and returns the index of the pressed button, in
        // strarButtonLabels order.
        MessageDialog msgDlg = new MessageDialog( getShell(), RMWEclipsePlugin.getResourceString("clipper_msgbox_title"), null,
                msg,
                MessageDialog.QUESTION,
                strarButtonLabels,
                0);
        return(msgDlg.open());
    }
    
    /** Gets a type from the file extension
     * @param ext file extension, with or without the leading dot
     * @return the object type registered for the extension, or null if none is
     */
    public static String getObjectType(String ext) {
        
        if( ext == null ) {
            return( null );
        }
        String objType = null;
        
        // Check this case where copy book has no "." associated with it
        String extTarget = (ext.startsWith(".")?ext:"."+ext)+"=true";
        // Each registration string is lowercased too, so matching ignores case. For example, "CBL"
        // becomes ".cbl=true", which must occur as a substring of a registration value.
        extTarget = extTarget.toLowerCase();
        IPreferenceStore store = PreferenceConstants.getPreferenceStore();
        // Registrations are tried in this fixed order and the first one containing the extension
        // wins. An extension listed under two types resolves to the earlier one. The result stays
        // null when none lists it.
        if ( store.getString("Registration_Cobol").toLowerCase().indexOf(extTarget) != -1) { objType = "COBOL";}
        else if (store.getString("Registration_Copybook").toLowerCase().indexOf(extTarget) != -1) { objType = "COPYBOOK";}
        else if (store.getString("Registration_BMS").toLowerCase().indexOf(extTarget) != -1) { objType = "BMS";}
        
        else if (store.getString("Registration_JCL").toLowerCase().indexOf(extTarget) != -1) { objType = "JCL";}
        else if (store.getString("Registration_DDL").toLowerCase().indexOf(extTarget) != -1) { objType = "DDL";}
        else if (store.getString("Registration_CSD").toLowerCase().indexOf(extTarget) != -1) { objType = "CSD";}
        else if (store.getString("Registration_DBD").toLowerCase().indexOf(extTarget) != -1) { objType = "DBD";}
        else if (store.getString("Registration_DBDDS").toLowerCase().indexOf(extTarget) != -1) { objType = "DBDDS";}
        else if (store.getString("Registration_ControlCards").toLowerCase().indexOf(extTarget) != -1) { objType = "CONTROLCARDS";}
        else if (store.getString("Registration_DMS").toLowerCase().indexOf(extTarget) != -1) { objType = "DMS";}
        else if (store.getString("Registration_DPS").toLowerCase().indexOf(extTarget) != -1) { objType = "DPS";}
        
        else if (store.getString("Registration_ECL").toLowerCase().indexOf(extTarget) != -1) { objType = "ECL";}
        
        else if (store.getString("Registration_FCT").toLowerCase().indexOf(extTarget) != -1) { objType = "FCT";}
        else if (store.getString("Registration_IDMSSCHEMA").toLowerCase().indexOf(extTarget) != -1) { objType = "IDMSSCHEMA";}
        
        else if (store.getString("Registration_MFS").toLowerCase().indexOf(extTarget) != -1)        { objType = "MFS";}
        
        else if (store.getString("Registration_MFSINCLUDE").toLowerCase().indexOf(extTarget) != -1) { objType = "MFSINCLUDE";}
        else if (store.getString("Registration_PCT").toLowerCase().indexOf(extTarget) != -1) { objType = "PCT";}
        else if (store.getString("Registration_PSB").toLowerCase().indexOf(extTarget) != -1) { objType = "PSB";}
        else if (store.getString("Registration_VALTAB").toLowerCase().indexOf(extTarget) != -1) { objType = "VALTAB";}
        else if (store.getString("Registration_PLI").toLowerCase().indexOf(extTarget) != -1) { objType = "PLI";}
        else if (store.getString("Registration_PLIINCLUDE").toLowerCase().indexOf(extTarget) != -1) { objType = "PLIINCLUDE";}
        
        else if (store.getString("Registration_NATDA").toLowerCase().indexOf(extTarget) != -1) { objType = "NATDA";}
        else if (store.getString("Registration_NATDDM").toLowerCase().indexOf(extTarget) != -1) { objType = "NATDDM";}
        else if (store.getString("Registration_NATURAL").toLowerCase().indexOf(extTarget) != -1) { objType = "NATURAL";}
        else if (store.getString("Registration_NATSUBROUTINE").toLowerCase().indexOf(extTarget) != -1) { objType = "NATSUBROUTINE";}
        else if (store.getString("Registration_NATINCLUDE").toLowerCase().indexOf(extTarget) != -1) { objType = "NATINCLUDE";}
        
        else if (store.getString("Registration_NATMAP").toLowerCase().indexOf(extTarget) != -1) { objType = "NATMAP";}
        
        
        
        return( objType );
    }
    
    /**
     * Returns rntObj when its Source attribute names the same file as hcObj, ignoring case.
     * Otherwise it looks the object up in rep by bare file name and extension type.
     */
    public static IRntObject getSourceRntObject(IRntObject rntObj,HCObject hcObj,Repository rep) throws LegacyException{
        
        IRntObject res=rntObj;
        try {
            String fileName=hcObj.getFilename().toLowerCase();
            if ( rntObj.getStringAttr("Source").toLowerCase().equals(fileName)) {
                
                return (rntObj);
            } else {
                // Keeps only the text after the last separator, so "c:\src\pay.cbl" gives
                // "pay.cbl". With no separator, lastIndexOf is -1 and the whole name is kept.
                String file=fileName.substring(fileName.lastIndexOf(File.separator)+1);
                
                // The extension keeps its dot, for example ".cbl". A name without a dot gives an
                // empty extension.
                int dot=file.lastIndexOf(".");
                String ext=(dot>=0)?file.substring(dot):"";
                
                res=rep.FindObject(getObjectType(ext),file);
                return(res);
            }
        } catch (LegacyException ex) {
            throw ex;
        }
        
    }
    
    public  static void copyFile(String strfrom, String strto) throws FileNotFoundException, IOException {
        // Utility function to copy file
        File FileFrom = new File(strfrom);
        File FileTo = new File(strto);
        // A missing source, or one that is a directory, returns without copying or creating
        // anything.
        if (FileFrom.exists() == false || FileFrom.isFile() == false) { return; }
        File dir = FileTo.getAbsoluteFile().getParentFile();
        dir.getAbsolutePath().toString();
        // Parent directories are created first, because FileOutputStream does not create them.
        if (!dir.exists()) { dir.mkdirs(); }
        FileInputStream fis = new FileInputStream(strfrom);
        try {
            FileOutputStream fos = new FileOutputStream(strto);
            try {
                long lFileSize = FileFrom.length();
                // copy buffer of at most 128k
                int iFileSize = (lFileSize > (1024 * 128) ? (1024 * 128) : (int)lFileSize);
                byte[] buffer = new byte[iFileSize];
                int nRead = 0;
                while ((nRead = fis.read(buffer)) > 0) {
                    // A full read writes the whole array. A short read writes only the first nRead bytes,
                    // so stale data from the previous pass is not copied.
                    if (nRead == buffer.length)
                        fos.write(buffer);
                    else
                        fos.write(buffer, 0, nRead);
                }
            } finally {
                fos.close();
            }
        } finally {
            fis.close();
        }
        
    }
    
    public  static void createFileFromString(String strToCopy, String strFileName) throws FileNotFoundException, IOException {
        // Given a string create a physical file with the string as the content of the file
        File FileTo = new File(strFileName);
        File dir = FileTo.getAbsoluteFile().getParentFile();
        dir.getAbsolutePath().toString();
        if (!dir.exists()) { dir.mkdirs(); }
        // FileWriter replaces any existing file and encodes with the platform default charset.
        PrintWriter fos = new PrintWriter(new FileWriter(strFileName));
        fos.write(strToCopy);
        fos.close();
        if (fos.checkError()) {
            throw new IOException("Could not write " + strFileName);
        }
    }
    
    
    /**
     * Any exception, including transformer setup failure, yields null rather than propagating.
     */
    public static String DocumentToXML(org.w3c.dom.Node node) {
        // Serialize the node as indented XML into a string; null on failure
        try {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            
            // Use a Transformer for output
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD,"xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(node);
            StreamResult result = new StreamResult(s);
            transformer.transform(source, result);
            
            // Decoded as UTF-8, the transformer's default output encoding for the xml method.
            return(s.toString("UTF8"));
        } catch(Exception e) {
            return(null);
        }
    }
    
    /**
     * Failures are swallowed, so a caller cannot tell whether the file was written.
     */
    public static void DocumentToXML(org.w3c.dom.Node node,String filename) {
        // Serialize the node as indented XML into the given file; failures are ignored
        try {
            TransformerFactory tFactory = TransformerFactory.newInstance();
            Transformer transformer = tFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.METHOD,"xml");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(node);
            StreamResult result = new StreamResult(new File(filename));
            transformer.transform(source, result);
        } catch(Exception e) {
            
        }
    }
    
    
    public static String getRelativePath(Object prj,String absolutePath){
        IProjectInfoProvider provider=RMWModel.getRMWModel().getProjectProvider(prj);
        // Strips the origin location plus one separator character. For example, origin "C:\ws\prj"
        // and path "C:\ws\prj\src\a.cbl" give "src\a.cbl". absolutePath must start with the origin
        // location, and an empty path returns "" without consulting the provider.
        return absolutePath.equals("")?"":absolutePath.substring(provider.getOriginLocation(prj).toOSString().length()+1);
    }
    /**
     * Concatenates two arrays; if either is null, the other one is returned
     */
    public static Object[] arrayConcat(Object[] first, Object[] second) {
        // When either argument is null, the other array instance itself is returned, not a copy.
        // Only when both are present is a new Object[] built.
        if (second == null)
            return first;
        if (first == null)
            return second;
        int length = first.length + second.length;
        Object[] result = new Object[length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        
        return result;
    }
    
    
    
}
