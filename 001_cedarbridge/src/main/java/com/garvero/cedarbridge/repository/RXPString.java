/*
 * Static string helpers for naming and SQL-style quoting, plus a mutable wrapper whose Split
 * consumes its text one token at a time from the front.
 */
package com.garvero.cedarbridge.repository;

//===================================================================
public class RXPString {
	private static int idx = 0;
	
    public RXPString(String text) {s = text;}
    public String s;
    //-----------------------------------------------------------------
    public static String ShortEntityName(String eName) {
        if (eName.length() < 7) {return eName;}
        String result = "" + eName.charAt(0);
        for (int i = 1; i < eName.length(); i++) {
            if ("euioa".indexOf(eName.charAt(i)) == -1) {
                result += eName.charAt(i) + "";
            }
        }
        return result;
    }

    /**
     * Over-long names are cut to MaxLen-4 characters and given the last three digits of a shared
     * counter. For example, MaxLen 10 and counter 5 turn "ABCDEFGHIJKL" into "ABCDEF005". MaxLen
     * must be at least 4, or substring throws.
     */
    public static String ShortUqName(String nm, int MaxLen) {
        if (nm.length() > MaxLen) {
            idx++;
        	String ids = "" + idx;
            return nm.substring(0, MaxLen-4) + ("000" + ids).substring(ids.length());	
        }
        return nm;
    }

    /**
     * Each single quote is doubled, so "it's" becomes "it''s". The break handles a trailing quote:
     * "ab'" gives "ab''".
     */
    public static String ReplaceApostrophe(String text) {
    	int bgn = 0;
    	int indx = text.indexOf('\'');
    	if (indx == -1) return text;
    	String newstr = "";
    	while (indx != -1) {
			newstr += text.substring(bgn, indx) + "''";
			bgn = indx + 1;
			if (bgn >= text.length()) {
				break;
			}
			indx = text.indexOf('\'', bgn);
    	}
    	return newstr + text.substring(bgn);  
	}

    public static String RestoreSpecChars(String text) {
		return text;
	}
    
	public static String Replace(String text, String src, String dest) {
     return text;
	}
	
    //-----------------------------------------------------------------
    public String Split(String sep) { 
    	int p = s.indexOf(sep == null ? ";" : sep );
    	String res;
    	if(p!=-1) {
        	res = s.substring(0,p);
        	s = s.substring(p+(sep==null ? 1 : sep.length()));
    	}
    	else {
        	res = s;  s = "";  
    	}    	
    	return res;
    }
    /**
     * These overloads compare only the wrapped text; Object.equals is not overridden.
     */
    public boolean equals(String arg) { return s.equals(arg); }
    public boolean equals(RXPString rstr) { return s.equals(rstr.s); }
    public String toString() { return s.toString(); }
}
