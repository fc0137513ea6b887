package mellano.core.datapath;

import mellano.core.CoreRuntimeException;
import mellano.core.LStr;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * utility class holding information about a relation.
 */
class DbPathRelInfo {
  /**
   * m_FromFields and m_ToFields are parallel arrays. parseRelToken only returns an object whose
   * two arrays have equal length, with at least one from-field, so getJoinClause can pair them by
   * index.
   */
  String[] m_FromFields;
  String[] m_ToFields;
  String m_TableName;
  String m_FromTable;
  String m_Filter;
  int m_TableId;
  int m_FromTableId;
  String m_Token;

  private DbPathRelInfo(String token, String fromTable, int fromId, int toId) {
    m_FromTable = fromTable;
    m_TableId = toId;
    m_FromTableId = fromId;
    m_Token = token;
  }

  public String toString() {
    return m_Token;
  }

  /**
   * Returns the join clause corresponding to this relation
   * 
   * @return join clause
   */
  String getJoinClause() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < m_FromFields.length; i++) {
      if (i > 0)
        sb.append(" AND ");

      // Each table is aliased as "T" plus its id. From id 1, to id 2 and field pairs (A, X) and
      // (B, Y) give "T1.A = T2.X AND T1.B = T2.Y".
      sb.append("T" + m_FromTableId + "." + m_FromFields[i] + " = T"
          + m_TableId + "." + m_ToFields[i]);
    }
    return sb.toString();
  }

  /**
   * Converts a string tokenizer into an array of strings
   * 
   * @param stk
   * @return string array
   */
  private static String[] fromTokenizer(StringTokenizer stk) {
    ArrayList al = new ArrayList();
    while (stk.hasMoreTokens()) {
      al.add(stk.nextToken().trim());
    }
    return (String[]) al.toArray(new String[al.size()]);
  }

  /**
   * parses a relation token to DbPathRelInfo object
   * 
   * @param fromTable
   *          - parent table for this relation
   * @param token
   *          - relation token (single=(SP_ROLE_ID:SP_ROLE/SP_ROLE_ID) or =(SP_ROLE:SP_ROLE_ID)
   *          ADID/AD_ID:LOGIN/LOGIN_NAME+SYS_ID:LOGIN/SYS_ID ) If the relation name is simple (the first
   *          one which has no '/' sign) then this method calls the focus object to transform it into a
   *          full relation info.
   * @return DbPathRelInfo
   */
  static DbPathRelInfo parseRelToken(JdbcFocusObject focus, String fromTable,
      int fromId, String token, int toId) throws Exception {
    String rel = token;
    int index = rel.indexOf('/');

    // if relation name does not include all the fields then try to find it
    // in the resource description.
    if (index < 0) {
      // A token with no '/' is a short relation name. It is replaced by the full definition, and
      // the full definition is then parsed the same way.
      rel = focus.findRelation(fromTable, rel);
      if (rel == null)
        throw new CoreRuntimeException(LStr.make(
            "DP_JDBC_RELATION_NOT_FOUND", fromTable, token));
      index = rel.indexOf('/');
    }

    // An index of 0 means nothing comes before the first '/'. That leaves an empty from-field
    // list, so the token is rejected.
    if (index <= 0) {
      throw new CoreRuntimeException(LStr.make(
          "DP_JDBC_ILLEGAL_REL_TOKEN", rel));
    }

    // build relation info object
    String curToken = rel.substring(0, index);

    StringTokenizer stk = new StringTokenizer(curToken, "+");

    // m_Token keeps the token exactly as given, not the looked-up definition, so toString shows
    // what appeared in the path.
    DbPathRelInfo jr = new DbPathRelInfo(token, fromTable, fromId, toId);

    jr.m_FromFields = fromTokenizer(stk);

    rel = rel.substring(index + 1);

    index = rel.indexOf('/');
    if (index <= 0) {
      throw new CoreRuntimeException(LStr.make(
          "DP_JDBC_ILLEGAL_REL_TOKEN", rel));
    }

    jr.m_TableName = rel.substring(0, index).trim();

    rel = rel.substring(index + 1);

    // Everything from the first '(' onward is kept as the filter, with the parenthesis included,
    // and is cut off before the to-fields are split.
    index = rel.indexOf('(');
    if (index >= 0) {
      jr.m_Filter = rel.substring(index);
      rel = rel.substring(0, index);
    } else
      jr.m_Filter = null;

    stk = new StringTokenizer(rel, "+");

    jr.m_ToFields = fromTokenizer(stk);

    // An empty to-field list fails the length check here, because the from-field list is never
    // empty.
    if (jr.m_FromFields == null || jr.m_FromFields.length == 0
        || jr.m_ToFields == null
        || jr.m_FromFields.length != jr.m_ToFields.length) {
      throw new CoreRuntimeException(LStr.make(
          "DP_JDBC_ILLEGAL_REL_TOKEN", curToken));
    }

    return jr;
  }

  /**
   * parses a path segment for JDBC access.
   * 
   * @param focus
   * @param table
   *          parent table name
   * @param path
   *          path segment
   * @return array of relation info objects
   * @throws Exception
   */
  static DbPathRelInfo[] parseRelPath(JdbcFocusObject focus, String table,
      String path) throws Exception {
    // Ids start at 1, and each relation joins the previous target's alias. Three relations give
    // T1->T2, T2->T3 and T3->T4.
    int relId = 1; //new indentifier for each relation.
    ArrayList tokens = new ArrayList();
    String relTok = "";        
    int startIndex = 0;
    while (startIndex < path.length()) {
      int endIndex = nextPathTokIndex(path, startIndex);
      // Only a ':' standing alone outside quotes ends a token. Quoted segments are appended whole,
      // so a ':' inside quotes stays part of the token.
      if (endIndex == startIndex + 1 && path.charAt(startIndex) == ':') {
        tokens.add(relTok.trim());
        relTok = "";
      } else
        relTok = relTok + path.substring(startIndex, endIndex);
      startIndex = endIndex;
    } // while

    relTok = relTok.trim();
    if (relTok.length() > 0)
      tokens.add(relTok);

    DbPathRelInfo[] ret = new DbPathRelInfo[tokens.size()];

    for (int i = 0; i < tokens.size(); i++) {
      //for this relation from table has id of the relId, and destination has id of relId+1..
      DbPathRelInfo jr = parseRelToken(focus, table, relId, (String) tokens.get(i), relId + 1);
      relId++;
      ret[i] = jr;
      // Each relation's target table becomes the source table of the next relation.
      table = jr.m_TableName;
    }

    return ret;
  }

  /**
   * gets the index of the next appearance of the character ':' or '\'' or '"' from a
   * given start index.
   * 
   * @param path
   * @param startIndex
   * @return int
   */
  private static int nextPathTokIndex(String path, int startIndex) {
    // Returns the end index of one segment. A quoted segment runs to its closing quote, and a
    // doubled quote counts as an escaped quote, so 'a''b' is one segment. If the closing quote is
    // missing, the segment runs to the end of the path. A lone ':' gives startIndex + 1. Any other
    // text runs up to the next quote or ':'.
    char c = path.charAt(startIndex++);
    if (c == '\'' || c == '"') {
      while (startIndex < path.length()) {
        if (path.charAt(startIndex) == c) {
          if (startIndex + 1 < path.length()
              && path.charAt(startIndex + 1) == c) {
            startIndex++;
          } else {
            startIndex++;
            break;
          }
        }
        startIndex++;
      } // while
    } else if (c != ':') {
      while (startIndex < path.length()) {
        c = path.charAt(startIndex);
        if (c == '\'' || c == '"' || c == ':')
          break;

        startIndex++;
      } // while
    }
    return startIndex;
  }

}
