/*
 * Fetches two directory strings from COM components through jawin and keeps each in a static
 * field, so later calls return the stored value.
 */
package com.garvero.cedarbridge.util;

import org.jawin.DispatchPtr;

public class RCommonServ {
    
    /**
     * null means not yet looked up; a failed lookup stores an empty string, which is not null, so
     * it is returned from then on and never retried.
     */
    private static String fRescueDir = null;
    private static String fUserOptionsDir = null;
    
    public static String GetRescueDir()
    {
        if (fRescueDir != null)
            return fRescueDir;
        
        DispatchPtr cs = null;
        try 
        {
            cs = new DispatchPtr("RWCommonServ.RWRegistryFunctions");
            fRescueDir = (String)cs.invoke("GetRescueDir");
        } 
        catch (Exception e) 
        {
            fRescueDir = "";
        }
        // Placed after the catch so the dispatch object is released whether or not invoke failed;
        // if the constructor threw, cs stays null.
        if (cs != null) 
            cs.close();
        return fRescueDir;
    }

    public static String GetUserOptionsDir()
    {
        if (fUserOptionsDir != null)
            return fUserOptionsDir;
        
        DispatchPtr ws = null;
        try 
        {
            ws = new DispatchPtr("RWWorkSpaceAPI.RWWorkSpace");
            fUserOptionsDir = (String)ws.invoke("GetRescueName", 9);
        } 
        catch (Exception e) 
        {
            fUserOptionsDir = "";
        }
        if (ws != null) 
            ws.close();
        return fUserOptionsDir;
    }
}
