/*
 * Tree node built by the expression parser. Each node carries its token, an operator name, text
 * and code, a value type and path flags. Recursive walks over the children do the work:
 * collectContextPath gathers path strings; searchAndSetTempPath marks matching path nodes as
 * temporary; searchAndSetArrayItemName then tags those marked nodes with an array name, so it has
 * to run after the marking pass. makeElement turns the tree into JDOM elements, unescaping string
 * constants through prepareString, and concatChildTokens folds the child token images into the
 * parent's token.
 */
package mellano.core.expr;

import mellano.core.datapath.DataPathConst;
import org.jdom.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**********************************************************************************************************
                        Class Description

*
This class is the Node's object that we build for each expression that is fed to the engine for parsing.
The Node has everything we need to remember and work for over two ways tokens. One possible way gets
back to the user and other get back to the evaluation methods.
**********************************************************************************************************/
class ExprNode extends SimpleNode implements ExpressionParserConstants, ExpressionParserTreeConstants {
   // Control Variables
   protected boolean m_SpaceOut = false;

   // Data Variables
   protected String  m_Value;
   /**
    * Many methods below dereference this without a null check: setOperator(String, int), the path
    * searches, printNodeInfo and most makeElement cases. Those calls need it set first.
    */
   protected Token   m_Token;
   protected String  m_OpName;
   protected String  m_OpText;
   /**
    * toString uses this to index a three-entry label array, so only 0, 1 and 2 give a label.
    */
   protected int     m_Type;
   /**
    * Set to -1 by the overloads that take no code.
    */
   protected int     m_OpCode;
   protected boolean m_bHasOpModifier = false;
   /**
    * Written out only as the verbose type attribute of a parameter element.
    */
   protected int     m_ParamType;
   /**
    * Set only by setTempPath and never cleared here. It gates searchAndSetArrayItemName and the
    * verbose temp attributes in makeElement.
    */
   protected boolean       m_TempPath = false;
   /**
    * Emitted as an attribute only in verbose output, and only when it is non-null.
    */
   protected String        m_RealPath;
   protected boolean       m_IsArrayPath = false;
   /**
    * Starts as "", so a temporary path with no matching iterative variable still gets an empty
    * array-name attribute.
    */
   protected String        m_ArrayItemName = "";

   /****************************************************************************************************
         Public Constructors and Methods
   ****************************************************************************************************/

   // Constructor
   public ExprNode(int i) {
      super(i);
   }

   // Constructor
   public ExprNode(ExpressionParser p, int i) {
      super(p, i);
   }

   // getToken
   public Token getToken() {
      return m_Token;
   }

   // getType
   public int getType() {
      return m_Type;
   }

   // getChild
   public ExprNode getChild(int n) {
      return (ExprNode) jjtGetChild(n);
   }

   // getOpName
   public String getOpName() {
      return m_OpName;
   }
   public String getOpText() {
     return m_OpText;
   }

   // getOpCode
   public int getOpCode() {
      return m_OpCode;
   }

   protected int getParamType(){
     return m_ParamType;
   }

   protected String getRealPath(){
     return m_RealPath;
   }

   protected boolean isArrayPath(){
       return m_IsArrayPath;
   }

   protected String getArrayItemName(){
       return m_ArrayItemName;
   }

   // setToken
   public void setToken(Token token) {
      m_Token = token;
   }

   // setType
   public void setType(int type) {
      m_Type = type;
   }

   // setParamType
   protected void setParamType(int type) {
      m_ParamType = type;
   }

   // setOperator
   public void setOperator(String opName, int opCode) {
      m_OpName = opName;
      // Copies the current token's image, so setToken must be called before this overload.
      m_OpText = m_Token.image;
      m_OpCode = opCode;
   }

   // setOperator
   public void setOperator(String opName, String opText) {
      m_OpName = opName;
      m_OpText = opText;
      m_OpCode = -1;
   }

   // setOperator
   public void setOperator(String opName) {
      m_OpName = opName;
      m_OpText = "";
      m_OpCode = -1;
   }

   /*
    * This method used to set the bHasModifier to indicate if this operator has +,- or nothing in front of it at the very begining
    */
   public void setOperatorModifier(boolean bHasOpModifier) {
       // Store the value
       m_bHasOpModifier = bHasOpModifier;
   }

   // has operator modifier
   public boolean hasOperatorModifier() {
       return m_bHasOpModifier;
   }

   /**
    * Reports whether any child after the first has an operator modifier. The first child's flag is
    * never checked, so children [a, -b] give true and [-a, b] give false.
    */
   public boolean hasOperatorModifierTokens() {
       int i, n;
       ExprNode child;
       ExprNode parent = this;

       n = parent.jjtGetNumChildren();
       if (n == 0)
         return false;

       // Reached only when there are children. A tokenless node then gets a placeholder token of
       // kind -1, which is a side effect of this query.
       if (parent.m_Token == null)
         parent.m_Token = Token.newToken(-1);

       child = parent.getChild(0);
       for (i=1; i<n; i++) {
          child = (ExprNode) parent.jjtGetChild(i);
          if (child.hasOperatorModifier())
            return true;
       }

       return false;
   }

   // setOperator
   public void setOperator(int childIndex) {
      // Takes the operator name, text and code from the child at childIndex, so that child must
      // exist.
      m_OpName = getChild(childIndex).getOpName();
      m_OpText = getChild(childIndex).getOpText();
      m_OpCode = getChild(childIndex).getOpCode();
   }

   // setValue
   public void setValue(String value) {
      m_Value = value;
   }

   protected void setRealPath(String realPath){
     m_RealPath = realPath;
   }

    protected void setArrayPath(boolean isArrayPath){
        m_IsArrayPath = isArrayPath;
    }

    protected void setArrayItemName(String arrayItemName){
        m_ArrayItemName = arrayItemName;
    }

   /**
    * A JJTPATHNAME node records the image of its parent's token, or "" if the parent has none, not
    * its own image.
    */
   protected void collectContextPath(ArrayList paths, String last_token) {
      ExprNode n = null;
      int children = jjtGetNumChildren();

      // The path node adds its entry before its children are visited, so the list is in pre-order.
      // For example, a path child under a node whose token image is "x" adds "x".
      if (this.id == JJTPATHNAME)
        paths.add (last_token);

      for (int i = 0 ; i < children; i++) {
         if ( (n = getChild(i)) != null) {
            n.collectContextPath (paths, (m_Token == null) ? "" : m_Token.image );
         }
      }
   }

   /**
    * Marks every descendant path node whose image is name, or starts with name
    * followed by ':', '@', the path reference operator or '!', with or without a leading '$'.
    * Matches are removed from pathNameCache. This node itself is not tested.
    */
   protected void searchAndSetTempPath(String name, HashMap pathNameCache) {
      ExprNode n;
      int      i;
      int children = jjtGetNumChildren();

      for(i=0; i<children; i++) {
         if ( (n = getChild(i)) != null) {
             // A bare prefix is not enough: a separator or the end of the image must follow the
             // name. With name "row", the images "row", "row:a" and "$row@b" match, but "rows"
             // does not.
             if (    (n.getOpName() != null) &&
                     (n.getOpName().equals(CoreExpr.TAGNAME[CoreExpr.PATHNAME_TAG])) &&
                     ( (n.getToken().image.startsWith(name+':')) ||
                     (n.getToken().image.startsWith(name + '@')) ||
                     (n.getToken().image.startsWith(name + DataPathConst.PATH_REFERENCE_OPTR)) ||
                     (n.getToken().image.startsWith(name + '!')) ||
                     (n.getToken().image.equals(name)) ||
                     ( (n.getToken().image.startsWith('$'+name+':')) ||
                     (n.getToken().image.startsWith('$'+name + '@')) ||
                     (n.getToken().image.startsWith('$'+name + DataPathConst.PATH_REFERENCE_OPTR)) ||
                     (n.getToken().image.startsWith('$'+name + '!')) ||
                     (n.getToken().image.equals('$'+name))
                     )
                     )) {
                    // The cache is keyed by the full token image, so this removes the exact
                    // matched entry.
                    pathNameCache.remove( n.getToken().image);
                    n.setTempPath();
             }
             // The walk also continues below matched nodes, so nested paths with the same name are
             // marked too.
             n.searchAndSetTempPath(name, pathNameCache);
         }
      }
   }

   /**
    * For temporary path nodes, compares the part of the image before the first ':' (or the whole
    * image if there is none) with iterativeVar, ignoring case. On a match it records
    * arrayPathName. For example, "Row:name" with iterativeVar "row" gets the array item name.
    */
   protected void searchAndSetArrayItemName (String arrayPathName, String iterativeVar){
       ExprNode n;
       String tempIteVar;
       int tempContextEndIndex;

       int children = jjtGetNumChildren();

       // A leaf tests itself. A node with children tests each child and then recurses into it, so
       // a leaf child is tested twice with the same result. A node that has children is never
       // tested by its own call.
       if (children == 0) {
           if (m_TempPath) {
               tempContextEndIndex = m_Token.image.indexOf(":");
               tempIteVar = m_Token.image;
               if (tempContextEndIndex >= 0) {
                   tempIteVar = m_Token.image.substring(0, m_Token.image.indexOf(":") );
               }
                if (tempIteVar.equalsIgnoreCase(iterativeVar)) {
                   this.setArrayItemName(arrayPathName);
               }
           }
       }
       else {

           for (int i = 0; i<children; i++) {
               n = getChild(i);

               if (n == null)
                 continue;

               if (n.m_TempPath) {
                   tempContextEndIndex = n.m_Token.image.indexOf(":");
                   tempIteVar = n.m_Token.image;
                    if (tempContextEndIndex >= 0) {
                        tempIteVar = n.m_Token.image.substring(0, n.m_Token.image.indexOf(":") );
                    }


                    if (tempIteVar.equalsIgnoreCase(iterativeVar))
                        n.setArrayItemName(arrayPathName);
               }
               n.searchAndSetArrayItemName(arrayPathName, iterativeVar);

           }
       }

   }

   protected void setTempPath() {
      m_TempPath = true;
   }

   /**
    * Only direct PARAM_ASSIGN_TAG children count, and their operator text is returned in child
    * order.
    */
   protected Object[]  getParamList(){
      ExprNode n;
      java.util.ArrayList params= new java.util.ArrayList();
      int children = jjtGetNumChildren();
      for(int i=0; i<children; i++) {
         if ( (n = getChild(i)) != null) {
             if (n.getOpName() != null && n.getOpName().equals(CoreExpr.TAGNAME[CoreExpr.PARAM_ASSIGN_TAG])) {
                params.add(n.getOpText());
             }
         }
      }
      // Gives an empty array when there are no children or no parameter children.
      return params.toArray();
   }

   protected void printNodeInfo(String indent, int stopAtDepth, int tag) {
      // The walk starts at depth 0. With stopAtDepth 0, only the direct children are printed.
      printNodeInfo(indent, 0, stopAtDepth, tag);
   }


   protected void printNodeInfo(String indent, int depth, int stopAtDepth, int tag) {
      int       i;
      ExprNode  n;
      int       children = jjtGetNumChildren();

      // Dumps each child's fields and descends while depth is below stopAtDepth. Every child must
      // have a token, because its image and kind are read.
      for(i=0; i<children; i++) {
         if ( (n = getChild(i)) != null) {
            System.out.println(indent + "Node " + i);
            System.out.println(indent + " OpName = " + n.getOpName() );
            System.out.println(indent + " OpCode = " + n.getOpCode() );
            System.out.println(indent + " OpText = " + n.getOpText() );
            System.out.println(indent + " Type   = " + n.getType() );
            System.out.println(indent + " Image  = " + n.m_Token.image );
            System.out.println(indent + " kind   = " + n.m_Token.kind );
            if (n.getOpName() != null && n.getOpName().equals(CoreExpr.TAGNAME[tag])) {
               // Uses print with no newline, so the next node's first line continues on this
               // output line.
               System.out.print ("Found " + n.getToken().image );
            }
            if (depth < stopAtDepth)
               n.printNodeInfo(indent+"  ", depth+1, stopAtDepth, tag);
         }
      }
   }

   /**
    * Debug informational dump.
    */
   public void dump(String prefix) {
      ExprNode n;
      int children = jjtGetNumChildren();

      System.out.println(toString(prefix));
      // Each level down adds one space to the prefix, so the indentation shows nesting depth.
      for (int i = 0 ; i < children; i++) {
         if ( (n = getChild(i)) != null )
             n.dump(prefix + " ");
      }
   }

   // toString
   public String toString() {
      final String[] t = {  "",
                            " - ARITH",
                            " - BOOL"};
      // The label is the tree node name for this id. The operator name is preferred over the token
      // image, and the type suffix comes last. For example, operator "add" with type 1 gives the
      // node name plus "{ add } - ARITH".
      StringBuffer b = new StringBuffer(ExpressionParserTreeConstants.jjtNodeName[id]);
      if (m_OpName != null)
         b.append("{ ").append(m_OpName).append(" }");
      else if (m_Token != null)
         b.append("{ ").append(m_Token.image).append(" }");
      b.append (t[m_Type]);
      return b.toString();
   }


   /**
    * Replaces this node's token image with its children's images joined in order, with single
    * spaces when m_SpaceOut is set. Children "a", "+", "b" give "a+b" or "a + b". The position
    * runs from the first child's begin to the last child's end. Every child must have a token.
    */
   public void concatChildTokens() {
      int i, n;
      ExprNode child;
      ExprNode parent = this;

      n = parent.jjtGetNumChildren();
      if (n == 0)
        return;
      // A placeholder token of kind -1 gives the merged image and positions somewhere to live.
      if (parent.m_Token == null)
        parent.m_Token = Token.newToken(-1);
      child = parent.getChild(0);
      parent.m_Token.beginColumn = child.m_Token.beginColumn;
      parent.m_Token.beginLine   = child.m_Token.beginLine;
      StringBuffer b = new StringBuffer(child.m_Token.image);
      for (i=1; i<n; i++) {
          child = (ExprNode) parent.jjtGetChild(i);
          if (parent.m_SpaceOut)
             b.append(" ");
          b.append(child.m_Token.image);
      }
      parent.m_Token.image = b.toString();
      parent.m_Token.endColumn = child.m_Token.endColumn;
      parent.m_Token.endLine   = child.m_Token.endLine;
   }

   /**
    * Takes the name from the first child's token image, so at least one child is required. The
    * name starts at the first letter and stops before the next ':', '@', '!' or '-'. For
    * "$row:name", startPos is 1, the scan stops at index 4, and the result is "row".
    */
   protected String getContextName() {
      int i, n;
      ExprNode parent = this;

      n = parent.jjtGetNumChildren();
      if (parent.m_Token == null)
        parent.m_Token = Token.newToken(-1);

      StringBuffer b = new StringBuffer(parent.getChild(0).getToken().image);
      boolean searchBegin = true;
      boolean exitNow = false;
      int startPos=0, endPos=0;
      for(i=0; i < b.length() && !exitNow; i++) {
        // endPos follows the scan index, so when a terminator is found it is left pointing at that
        // terminator, which the substring then excludes.
        endPos=i;
        if (searchBegin && Character.isLetter(b.charAt(i)) ) {
            searchBegin= false;
            startPos = i;
        } else if(!searchBegin) {
            switch (b.charAt(i)) {
              case ':':
              case '@':
              case '!':
              case '-':
                // End of name
                exitNow = true;
              break;
              default:
              // Do nothing
            }
        }
      }
      // With no terminator the name runs to the end of the image. If there is no letter at all,
      // startPos stays 0 and the whole image is returned.
      if (!exitNow)
        endPos = b.length();
      return new String(parent.getChild(0).getToken().image.substring(startPos, endPos));
   }
   public void prune() {
        // Drops the inherited children reference, which discards the subtree below this node.
        this.children = null;
   }

   /**
    * Only the node ids listed in the switch create an element, named by m_OpName. Any other id
    * adds nothing, and its children attach directly to e. Verbose mode adds id and detail
    * attributes for later evaluation; plain mode keeps only what a user reads back.
    */
   public void makeElement(Element e, boolean verbose) {
      ExprNode n;
      Element  T = null;
      Element  P = null;
      int      i, children = jjtGetNumChildren();

      switch (id) {
         case JJTIF:
         case JJTOR:
         case JJTAND:
         case JJTNOT:
         {
              // Symbol reference name and what needs braket notation
              //     id-<XTAG name>
              T = new Element(m_OpName);
               if (verbose) {
                    T.setAttribute(CoreExpr.ID_ATTR, String.valueOf(id));
                }
         }
         break;

         case JJTRELOP:
         case JJTADDOP:
         case JJTMULOP:
         case JJTUNARY:
         {
               // Here's a new node, set the values for it
               //    id-<XTAG name>
               //op-<(+, -, *, /, <=, >=, >, <, ==, !=)>
               T = new Element(m_OpName);
               if (verbose) {
                    T.setAttribute(CoreExpr.ID_ATTR, String.valueOf(id));
                    T.setAttribute(CoreExpr.OP_ATTR, String.valueOf(m_OpCode));
                    T.setAttribute(CoreExpr.HAS_OP_MODIFIER_ATTR, String.valueOf(m_bHasOpModifier));
                }
         }
         break;

         case JJTCONSTANT: 
         {
              T = new Element(m_OpName);
              // When m_Value is set, verbose output quotes and unescapes it,
              // and plain output gives it as is.
              if (m_Type == CoreExpr.STRING_TYPE) {
                  if (m_Value != null) {
                      // The raw token image is kept as an attribute next to the stored value.
                      T.setAttribute(CoreExpr.STRING_ATTR, m_Token.image);
                      if (verbose)
                          T.setText(prepareString("'"+m_Value+"'"));
                      else
                          T.setText(m_Value );
                  } else {
                      if (verbose) {
                          T.setText(prepareString(m_Token.image));
                      }
                      else{
                          // Strips the first and last characters of the image, its delimiters, so
                          // the image must be at least two characters long.
                          T.setText(m_Token.image.substring(1,m_Token.image.length()-1));
                      }
                  }
              } else {
                  T.setText(m_Token.image);
              }
                
              if (verbose) {
                  T.setAttribute(CoreExpr.TYPE_ATTR, String.valueOf(m_Type));
                  T.setAttribute(CoreExpr.ID_ATTR, String.valueOf(id));
              }
          }
          break;

          case JJTFUNCTION:
          {
               // "CTX"  Make context
               //    id-<XTAG name>
               //function-<name>

               T = new Element(m_OpName);
               T.setAttribute(CoreExpr.NAME_ATTR, m_OpText );
               if (verbose) {
                   T.setAttribute(CoreExpr.ID_ATTR, String.valueOf(id));
                   T.setAttribute(CoreExpr.FUNCTION_ATTR, this.m_Value);
               }
          }
          break;

          case JJTPARAMLIST:
          {
                // "param" Context
                //    id-<XTAG name>
               T = new Element(m_OpName);
               // Splits the image at the first ":=". "size:=10" gives name "size" and text "10".
               // The image must contain ":=", or the substring indexes go out of range.
               T.setAttribute(CoreExpr.NAME_ATTR, m_Token.image.substring(0,m_Token.image.indexOf(":=")));

               String value = m_Token.image.substring(m_Token.image.indexOf(":=")+2,m_Token.image.length());
                T.setText(value);
               if (verbose) {
                    T.setAttribute(CoreExpr.ID_ATTR, String.valueOf(id));
                    T.setAttribute(CoreExpr.TYPE_ATTR, Integer.toString(getParamType()));
                }
         }
         break;

          case JJTSUBEXP:
          {
               T = new Element(m_OpName);
               // Here's a new node, set the values for it
               //    id-<XTAG name>
               //name-<domain.name>
               T.setAttribute(CoreExpr.DOMAIN_ATTR,  m_Token.image.substring(1,m_Token.image.indexOf('.')) );
               int temp = m_Token.image.indexOf('(');
               if (temp == -1)
                   T.setText(m_Token.image.substring(m_Token.image.indexOf('.')+1) );
               else
                   T.setText(m_Token.image.substring(m_Token.image.indexOf('.')+1,m_Token.image.indexOf('(')) );

               if (verbose)
                    T.setAttribute(CoreExpr.ID_ATTR, String.valueOf(id));
          }
          break;

          case JJTPATHNAME:
          {
        // Here's a new node, set the values for it
               T = new Element(m_OpName);
               T.setText(m_Token.image);

               if (verbose)
               {
                   // The temporary-path attributes appear only in verbose output, and only on
                   // nodes marked by searchAndSetTempPath.
                   if (this.m_TempPath)
                   {
                       T.setAttribute(CoreExpr.TEMP_ATTR,"true");
                       T.setAttribute(CoreExpr.NODE_ARRAY_NAME,this.m_ArrayItemName);
                   }
                   T.setAttribute(CoreExpr.ID_ATTR, String.valueOf(id));
                   if (this.getRealPath() != null) {
                       T.setAttribute(CoreExpr.REALPATH_ATTR,this.getRealPath());
                   }
               }
          }
          break;

          default:
          {
               // Here we basically don't create any new node or anything by any name.
               // we just pass the handling to children,
          }
      }

      // P is the parent for this node's children: the new element if one was made, otherwise the
      // element passed in.
      if (T != null) { // got an element marked by its name
          e.addContent(T);
          P = T;
      } else// assign to what was passed in
          P = e;

      // run through the children
      children = jjtGetNumChildren();
      // Children are always visited, so node kinds the switch does not list are passed through
      // rather than dropping their subtrees.
      for(i=0; i<children; i++) {
        if ( (n = getChild(i)) != null){
            n.makeElement(P, verbose);
        }
      }
   }

   /**
    * Unescapes backslash sequences. \n, \r and \t become the control characters, a doubled
    * backslash becomes one backslash, and a backslash before any other character is dropped. The
    * outer quotes are removed. Null and "" come back unchanged.
    */
   protected static String prepareString (String str) {
        if (str == null || str.length() == 0)
            return str;

        String text = str;
        // Wraps an unquoted string so the final strip removes added quotes rather than real
        // characters.
        if (str.trim().charAt(0) != '\'')
          text = '\'' + str + '\'';

        String token;
        String delim = new String("\\");
        boolean prefix = false;
    
        // The tokenizer returns each backslash as its own token. For "'a\nb'" (a literal
        // backslash-n) the tokens are "'a", "\", "nb'". The backslash sets prefix, and the 'n'
        // that follows becomes a newline, which gives "'a", a newline, "b'".
        StringTokenizer st = new StringTokenizer(text, delim, true);
        StringBuffer buf = new StringBuffer();
        while(st.hasMoreTokens()) {
            token = st.nextToken();
            if (token.charAt(0) == '\\') {
                if (prefix) {
                    buf.append('\\');
                    prefix = false;
                } else
                    prefix = true;
            } else {
                char c = prefix ? token.charAt(0) : 0;
                prefix = false;
                // The first character of a non-backslash token is translated only when prefix was
                // set. The outer quote is never translated because it starts the first
                // token.
                switch (c) {
                    case 'n':
                        buf.append('\n');
                        break;
                    case 'r':
                        buf.append('\r');
                        break;
                    case 't':
                        buf.append('\t');
                        break;
                    default:
                        buf.append(token.charAt(0));
                        break;
                }
                if (token.length() > 1)
                    buf.append(token.substring(1));
            }
        }
        // Removes the first and last characters, which are the outer quotes that were present or
        // added above.
        return buf.toString().substring(1,buf.length()-1);
    }
}
