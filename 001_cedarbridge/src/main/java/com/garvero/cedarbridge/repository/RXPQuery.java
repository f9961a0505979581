package com.garvero.cedarbridge.repository;

import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Builds repository XML queries and parses condition strings
 * into query elements.
 */
public class RXPQuery {

    /**
     * Every element is created by mDoc. DOM refuses to append nodes from another document, so
     * Element arguments must come from this instance's builder methods.
     */
    private Document mDoc;
    private Element  xQuery;

    /**
     * These select how a leaf predicate is read. ObjectHelper passes the literal 1, which equals
     * ctObjectType.
     */
    private static final int ctObjectType = 1; // These constants are used to parse conditions
    private static final int ctAttrs      = 2;
    private static final int ctRelType    = 3;

    /**
     * Parse cursor shared by ParseCondition and its helpers, so one instance must not parse two
     * strings at once.
     */
    private int  pos;

//----------------------- Constructor -------------------------------------
    public RXPQuery (  )
    {
      DocumentBuilderFactory     dbf   = DocumentBuilderFactory.newInstance (  );
      mDoc = null;
      try {
        DocumentBuilder          db    = dbf.newDocumentBuilder (  );
        mDoc = db.newDocument (  );
        xQuery = mDoc.createElement ( "query" );
        mDoc.appendChild ( xQuery );
        }
      catch ( ParserConfigurationException e )
        {/* This should never happen */
        }
    }

//------------------------- Doc -------------------------------------------------
    public Document Doc (  )
    {
       return mDoc;
    }

//------------------------------ new Add ------------------------------------------------------
   /** Add a object or relation type
    * @param Object The element to add as the main value. </D>
    * */

   public void Add ( Element Object )
   {
      // Replaces any previous content, so a query holds exactly one top-level object or relation.
      while ( xQuery.hasChildNodes (  ) )
          xQuery.removeChild ( xQuery.getFirstChild (  ) );
      xQuery.appendChild ( Object );
   }

   //------------------------------ Object ------------------------------------------------------
   /** Build an OBJECT tag
    * @param InCurrentProject If TRUE then flag as GLOBAL="FALSE"  </D>
    * @param ObjectType Optional string or Element tag <OBJECTTYPE>. This may be a name or
    *   pattern (see ParseCondition)
    * @param Fetch optional list of alias fields <FETCH...> eg. "a,b,c". The  colon may be
    *      used to define a name prefix (eg "a:Issue,b:Name")
    *      A field may be preceded by a > (sort ascending) or a < (sort descending)
    * @param Cond optional condition string or Element <CONDITION>.
    * @param Related optional contains Related or HasRelated elements.. </D>
    * */

   public Element Object (boolean InCurrentProject, Object ObjectType,String Fetch,Object Cond, Element Related ) throws RXPException
   {
      return ObjectHelper ( "object",InCurrentProject,ObjectType,Fetch,Cond,Related );
   }

   public Element ObjectHelper ( String tagname, boolean InCurrentProject, Object ObjectType, String Fetch, Object Cond, Element Related ) throws RXPException
   {
     // The builders return detached elements. Pass the result to Add, or nest it in another
     // builder.
     Element res = mDoc.createElement ( tagname);
     Element e;
     // Element arguments are used as-is and strings are parsed. Any other type fails with
     // ClassCastException from the String cast. An Element already attached elsewhere is moved
     // here, since DOM appendChild detaches it first.
     if ( ObjectType != null )
      {try {
        e = (Element) ObjectType;
        res.appendChild (mDoc.createElement ( "objecttype" )).appendChild ( e );
       }catch (ClassCastException ee)
       {res.appendChild (mDoc.createElement ( "objecttype" )).appendChild ( ParseCondition ( (String) ObjectType,1 ) );
       }
      }

     // A null or empty Fetch adds no fetch children. Child order is objecttype, fetch elements,
     // cond, then related.
     ProcessFetch(res,Fetch);

     if ( Cond != null )
      {
      try {
         e = (Element) Cond;
         res.appendChild (mDoc.createElement ( "cond" )).appendChild ( e );
        }
        catch (ClassCastException ee)
        {res.appendChild (mDoc.createElement ( "cond" )).appendChild ( ParseCondition ( (String) Cond, RXPQuery.ctAttrs ) );
        }
      }
     if ( Related != null )
        {res.appendChild ( Related );
        }
     // When false, the global attribute is left out rather than set to "true".
     if ( InCurrentProject )
         res.setAttribute ( "global", "false" );
     return res;
   }

//---------------------------- HasRelated ----------------------------------------
   /** Build an HASRELATED tag
    * @param reltype Either the string name of the related type or an DOM3 Element
    *         <RELTYPE>.
    * @param Cond an complex optional condition element, probably should be string..
    * @param Object an optional OBJECT Element.
    * @param Positive And optional boolean. If set to false than negates return. </D>
    * @throws RXPException
    * */

   public Element HasRelated (Object reltype, Object Cond, Object Object, boolean Positive) throws RXPException
   {
       // No fetch list is allowed here. The empty string adds no fetch children.
       Element res = RelatedHelper ( "hasrelated",reltype,"",Cond, Object);
       if ( !Positive )
         res.setAttribute ( "negate","true");
       return res;
   }

//------------------------------------------------------------------------------------------
   /** Build an RELATED tag
    * @param reltype Either the string name of the related type or an DOM3 Element
    *         <RELTYPE>.
    * @param Fetch Optional String; same as Object.
    * @param Cond an complex optional condition element, probably should be string..
    * @param Object an optional OBJECT Element.
    * @throws RXPException
    * */

   public Element Related (Object reltype,String Fetch,Object Cond, Object Object) throws RXPException
   {   return RelatedHelper ( "related",reltype,Fetch,Cond,Object);
   }
//-------------------------------------- CountRelated -------------------------------------------
   /** Build an RELATED tag with a countas attribute
    * @param CountAs Returned field will be the count of  only "related" matches.
    * @param reltype Either the string name of the related type or an XML Element
    *         <RELTYPE>.
    * @param Cond an complex optional condition element, probably should be string..
    * @param Object an optional OBJECT Element.
    * @throws RXPException
    * */

   public Element CountRelated (String CountAs,Object reltype,Object Cond,Object Object) throws RXPException
   {  Element res;
      // countas names the returned count field. No fetch list is allowed.
      res = RelatedHelper ( "related",reltype,"",Cond,Object);
      res.setAttribute ( "countas", CountAs );
      return res;
   }

  //-------------------------------------- CondOr ---------------------------
    /** CONDOR"
    * @param Arg1 Arg2 from &lt;COND&gt;..&lt;COND&gt;. May be string or XML.
    * @throws RXPException
    * */

    public Element CondOr (Object Arg1,Object Arg2) throws RXPException
    {   org.w3c.dom.Element res = mDoc.createElement ( "or" );
        // Exactly two operands. Nest CondOr calls for more. String operands are parsed as
        // attribute conditions.
        Element e;
        try {
                e = (Element) Arg1;
                res.appendChild ( e );
            }catch (ClassCastException ee)
            {res.appendChild (ParseCondition((String) Arg1, ctAttrs));
            }
        try {
                e = (Element) Arg2;
                res.appendChild (e);
            }catch (ClassCastException ee)
            {res.appendChild (ParseCondition((String) Arg2, ctAttrs));
             }

    return res;
    }

  //-------------------------------------- CondAnd ---------------------------
    /** CONDAND"
    * @param Arg1 Arg2 from &lt;COND&gt;..&lt;COND&gt;. May be string or XML.
    * @throws RXPException
    * */

    public Element CondAnd (Object Arg1,Object Arg2) throws RXPException
    {   org.w3c.dom.Element res = mDoc.createElement ( "and" );
        // Same operand rules as CondOr, producing <and>.
        Element e;
        try {
                e = (Element) Arg1;
                res.appendChild ( e );
            }
        catch (ClassCastException ee)
            {res.appendChild (ParseCondition ( (String) Arg1, ctAttrs));
            }
        try {
                e = (Element) Arg2;
                res.appendChild ( e);
            }
        catch (ClassCastException ee)
            {res.appendChild (ParseCondition( (String) Arg2, ctAttrs));
            }

      return res;
    }

//----------------------------- RelatedHelper ----------------------------------------------------
    private Element RelatedHelper (String tagname, Object reltype,String Fetch, Object Cond, Object Object ) throws RXPException
    {    org.w3c.dom.Element     res = mDoc.createElement ( tagname );
        Element e;
        if ( reltype != null )
            { try {
                e = (Element) reltype;
                res.appendChild (mDoc.createElement ( "reltype" )).appendChild ( e);
                }
             catch (ClassCastException ee)
                {res.appendChild (mDoc.createElement ( "reltype" )).appendChild (ParseCondition((String) reltype, ctRelType ) );
                }
            }
       ProcessFetch(res,Fetch);

       if ( Cond != null )
          {try {
               e = (Element) Cond;
               res.appendChild (mDoc.createElement ( "cond" )).appendChild ( e);
               }
            catch (ClassCastException ee)
               {res.appendChild (mDoc.createElement ( "cond" )).appendChild (ParseCondition( (String) Cond, ctAttrs ));
               }
           }

       if ( Object != null )
             res.appendChild ( (Element) Object );
       return res;
    }

    /**
     * For each comma-separated item, a leading '>' adds order="asc" and '<' adds order="desc". The
     * rest is checked against ID, TYPE, SIZE, DISPLAY, ORIGIN and SOURCE in any case.
     */
    private void  ProcessFetch (Element res, String Fetch )
   {
      String fld,ord;
      RXPString s, alias;
      Element f;
      if (Fetch == null) {Fetch = "";}
      s = new RXPString (Fetch);
      while (! s.equals (""))
        { alias =new RXPString (s.Split (","));
          fld = alias.Split (":");
          ord = "";
          if (fld.startsWith (">"))
             { ord = "asc";
              fld = fld.substring (1);
             }
              else if (fld.startsWith ("<"))
                   { ord = "desc";
                    fld = fld.substring (1);
                   }
          if (fld.toUpperCase() .equals ("ID"))
             f = mDoc.createElement ( "fetchid" );
              else if (fld.toUpperCase().equals ("TYPE"))
                 f = mDoc.createElement ( "fetchtype" );
              else if (fld.toUpperCase().equals ("SIZE"))
                 f = mDoc.createElement ( "fetchsize" );
              else if (fld.toUpperCase().equals ("DISPLAY"))
                 f = mDoc.createElement ( "fetchdisplay" );
              else if (fld.toUpperCase().equals ("ORIGIN"))
                 f = mDoc.createElement ( "fetchorigin" );
              else if (fld.toUpperCase().equals ("SOURCE"))
                 f = mDoc.createElement ( "fetchsource" );
              else {
                    // The dot is removed only after the keyword check, so ".id" yields fetchattr
                    // name="id" instead of fetchid.
                    if (fld.startsWith ("."))
                         fld = fld.substring (1);
                    f = mDoc.createElement ( "fetchattr" );
                    f.setAttribute ( "name",fld);
                   }
             // With no alias, "as" falls back to the bare field name. Example: ">name" gives
             // fetchattr name="name" order="asc" as="name".
             if (alias.equals (""))
                  alias.s = fld;
             if (! ord.equals ("")) f.setAttribute ( "order",ord);
             f.setAttribute ( "as",alias.s);
             res.appendChild ( f);
         }
  }

//----------------------------------------- ParseCondition ---------------------------------------------
       /** Parses conditions for repository
         * @param CondType Start type. May be ctObjectType, ctAttr, ctRelType  </D>
         * */

   private Element ParseCondition (String s,int CondType) throws RXPException
    {//pos count starts at 0, first character read from string is s.charAt(0)
     // Any non-blank text left after one full condition is rejected. Example: "a=1 & b=2" stops at
     // '&' and throws, while "(a=1 & b=2)" parses to <and>.
     pos = 0;
     Element e = ParseConditionHelper(s,CondType);
     SkipWhitespace(s);
     if (pos < s.length())
        throw new RXPException("Illegal Pattern" + s.substring(0,pos) + "[" + s.substring(pos,pos+1) + "]" + s.substring(pos + 1));
     return e;
    }

//------------------------------      ParseConditionHelper   --------------------------
   private Element ParseConditionHelper( String s,int CondType) throws RXPException
 {
        Element Cond, subCond;
    // Skip spaces

    SkipWhitespace(s);

    // Check for negation

    boolean negate = false;
    // '~' negates the whole following bracket or predicate.
    if (pos < s.length() && s.charAt(pos) == '~')
                                             { negate = true;
                                               pos ++;
                                               SkipWhitespace(s);
                                             }
    // Inside a bracket, operands alternate with '&' or '|' until ')'. Any other character after an
    // operand is an error.
    Cond = null;
// Check for bracket, else predicate

    if (pos >= s.length())
       throw new RXPException("Illegal Condition");
    if (s.charAt(pos) == '(')
      {pos++;

       // The first operator in a bracket fixes its type. Example: "(a=1 & b=2 | c=3)" gives one
       // <and> with three children, so nest brackets to mix and with or.
       boolean condition = true;
       while (condition)
         {
              subCond = ParseConditionHelper( s,CondType);
    // Check for AND/OR or end

             SkipWhitespace(s);
           if (pos >= s.length())
               throw new RXPException("Illegal Condition");
           switch (s.charAt(pos))
           {case '&':
           case '|':
                       if (Cond == null)
                             {
                              Cond = mDoc.createElement((s.charAt(pos) == '|') ? "or" : "and");
                             }
                             Cond.appendChild(subCond);
                             pos++;
                             break;
            // A bracket with one operand, like "(a=1)", returns that operand without a wrapper.
            case ')':  if (Cond == null)
                       { Cond = subCond;
                       }
                       else Cond.appendChild ( subCond );
                       pos++;
                       condition = false; // End of AND/OR chain
                       break;
             default:
                       throw new RXPException("Illegal Condition");
           }           // switch on ampersand, bar, or right paren
        } // while
    }        // if
    else
    { String elem = "";

      char cc;
      // A predicate runs to the next unescaped '|', '&' or ')', or to the end of the string.
      while ( pos < s.length () )
        {  cc = s.charAt ( pos );
           if (cc =='|' || cc =='&' ||cc ==')') break;
           // A backslash keeps the next character literally, so "\)" can appear in a value. A
           // trailing lone backslash is rejected.
           if ( cc=='\\' )     // "\" escapes next character
             {pos++;
              if (pos == s.length ())
                {
                 throw new RXPException("Illegal Condition");
                }
              elem = elem + s.charAt ( pos++ );

             }
            else elem = elem + s.charAt ( pos++ );
         }
    String arg,nm,op;
    elem= elem.trim ();
    // For object and relation types, "*x" means a flag set and anything else a name.
    switch (CondType)
    {case ctObjectType : if (elem.startsWith ("*"))
                            {Cond = mDoc.createElement ( "typeset"  );
                             Cond.setAttribute (  "flag" , elem.substring (1)) ;
                            }
                             else  {Cond = mDoc.createElement ( "type"  );
                                    Cond.setAttribute (  "name" ,elem );
                                   }
                              break;
     case ctRelType    : if (elem.startsWith ("*"))
                            {Cond = mDoc.createElement ( "relset"  );
                             Cond.setAttribute (  "flag" , elem.substring (1));
                            }
                             else {Cond = mDoc.createElement ( "rel"  );
                                   Cond.setAttribute (  "name" ,elem);
                                  }
                              break;
     // The attribute name is the leading run of letters, digits and '_'. Whitespace may follow,
     // then an operator is required.
     case ctAttrs      : nm = "";
                         int i;
                         for (i = 0; i < elem.length (); i++)
                            {  char c = elem.charAt (i);
                               if (Character.isLetterOrDigit(c) || ((c) == '_')) nm = nm + c;
                               else break;
                            }
                         while (i < elem.length () && Character.isWhitespace(elem.charAt (i))) i++;
                         if (i >= elem.length ())
                            throw new RXPException("Illegal Condition");
                         // Two-character operators are tried before '<' and '>' so that "<=" is
                         // not read as "<". "in" and "like" match in any case but need a following
                         // space.
                         if (elem.substring (i,i+1).equals (("=")))   {op = "=";  i++; }
                             else if (elem.startsWith ("<>", i))  {op = "<>"; i +=2;}
                                 else if (elem.startsWith ("<=", i))  {op = "<="; i +=2;}
                                     else if (elem.startsWith (">=", i))  {op = ">="; i +=2;}
                                        else if (elem.substring (i,i+1).equals (("<")))  {op = "<"; i ++;}
                                            else if (elem.substring (i,i+1).equals ((">")))  {op = ">"; i ++;}
                                                else if (elem.regionMatches (true, i, "in ", 0, 3))  {op = "in"; i +=3;}
                                                   else if (elem.regionMatches (true, i, "like ", 0, 5))  {op = "like"; i +=5;}
                                                       else  throw new RXPException("Illegal Condition");
                         arg = elem.substring (i) ;
                         arg = arg.trim ();

                         // ID, ORIGIN and SOURCE become their own elements and accept only "=" or
                         // "in". Example: "id in 1,2" gives <id in="1,2">. Other names give, for
                         // example, "Status <> closed" as attr name="Status" op="<>" arg="closed".
                         if (nm.toUpperCase ().equals ("ID") || nm.toUpperCase ().equals ("ORIGIN") || nm.toUpperCase ().equals ("SOURCE"))
                          {Cond = mDoc.createElement( nm.toLowerCase ()  );
                            if (op.equals ("="))
                             {Cond.setAttribute ( "equals" ,arg );
                             }
                              else if (op.equals ("in"))
                                   {Cond.setAttribute ( "in" ,arg);
                                   }
                                   else throw new RXPException("Illegal Condition");
                          }
                          else
                           { Cond = mDoc.createElement ( "attr" );
                             Cond.setAttribute ( "name" ,nm);
                             Cond.setAttribute ( "op" ,op);
                             Cond.setAttribute ( "arg" ,arg);
                           }
     }
  }
    // A second '~' cancels the first. Example: "~(~a=1)" leaves negate="false".
    if (negate)
      if (Cond. getAttributeNode ( "negate") != null)
                 if (Cond.getAttribute ( "negate").equals ( "true"))
                     Cond.setAttribute ( "negate","false");
                 else {}
              else Cond.setAttribute ( "negate","true");
    return Cond;
}
//------------------------------      SkipWhitespace   --------------------------
/**  private  skip white space until pos points to valid character
     *  */
    private void SkipWhitespace(String s)
    {while (pos < s.length () && Character.isWhitespace( s.charAt (pos) ))
       pos++;
    }

//------------------------------      toXML   ---------------------------------
    /**  Converts xQuery returning string form of query  */
       public String  toXML ()
          {   String      str;
              // Serializes only the <query> subtree, indented. Returns null on any failure.
              int         idx;
              ByteArrayOutputStream                    s;
              s = new ByteArrayOutputStream();
              try  {   javax.xml.transform.TransformerFactory factory = javax.xml.transform.TransformerFactory.newInstance();
                       Transformer                    transformer   = factory.newTransformer();
                       transformer.setOutputProperty ( "method" , "xml");
                       transformer.setOutputProperty ( "indent" , "yes");
                       DOMSource                     source         = new DOMSource(xQuery);
                        StreamResult                   outputTarget   = new StreamResult(s);
                        transformer.transform(source, outputTarget);
                       // The default encoding of the xml output method is UTF-8, so the bytes are
                       // decoded the same way.
                       str = s.toString ( "UTF8" );
                       // Cutting at "<query" drops the XML declaration the transformer writes
                       // first.
                       idx = str.indexOf ("<query");
                       return(str.substring (idx));
                   }
              catch (Exception e)
                 { return (null);
                 }
          }

    }
