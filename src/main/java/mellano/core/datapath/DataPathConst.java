package mellano.core.datapath;

/**
 * CREATE_AS_NEEDED, CREATE_ALWAYS and CREATE_NEVER are one choice (0, 1, 2), while the other
 * options are single bits that can be combined, e.g. CREATE_NEVER | DISTINGUISH_NULL_COLUMNS =
 * 0x000A.
 */
public class DataPathConst
{
/**** ALL BELOW  STRINGS ARE NOT TRANSLATABLE  *****/
	// define the characters used for the special syntax characters in paths

	public static final char PATH_CONTEXT_PREFIX               = '$';
	/**
	 * '$', '!' and '@' each serve two roles, so which meaning applies depends on where in the path
	 * the character appears.
	 */
	public static final char PATH_INDIRECT_INDTR               = '$';
	public static final char PATH_DB_PROPNAME_PREFIX           = '!';
	public static final char PATH_XML_ATTR_PREFIX              = '@';
	public static final char PATH_DB_FLEXATTR_PREFIX           = '@';
	public static final char PATH_XML_PROP_PREFIX              = '!';
	public static final char PATH_SEPARATOR                    = ':';
	public static final char PATH_FILTER_START_TOKN            = '(';
	public static final char PATH_FILTER_END_TOKN              = ')';
	public static final char PATH_MULTI_PART_TOK               = '.';

	// define a global constants used to define the type of a datapath

	public static final String PATH_TYPE_DBABS              = new String("DB");
	/**
	 * Built with new String, so these are distinct instances and must be compared with equals, not
	 * ==.
	 */
	public static final String PATH_TYPE_SESSION            = new String("SESSION");

	// define global typed constants

	public static final String PATH_XML_ELEMENT                = new String("ELEMENT");

	// define global constants

	public static final String PATH_REFERENCE_OPTR             = new String("->");

	// Jdbc syntax characters
	public static final char PATH_JDBC_PROPNAME_PREFIX         = '!';
	public static final char PATH_JDBC_SEPARATOR_FIELDS        = '+';
	public static final char PATH_JDBC_SEPARATOR_IN_REL_INFO   = '/';

	/**
	Create the table/column if needed.
	**/
	public static final int CREATE_AS_NEEDED            = 0x0000;
	/**
	Always create the table/column.
	**/
	public static final int CREATE_ALWAYS               = 0x0001;
	/**
	Never create the table/column.
	**/
	public static final int CREATE_NEVER                = 0x0002;

	/**
	Do not use the EXP command to optimize the insertion of the rows.
	**/
	public static final int UNOPTIMIZED                 = 0x0004;

	/**
	Distinguish between null and empty columns.
	**/
	public static final int DISTINGUISH_NULL_COLUMNS    = 0x0008;
	
	/**
	Truncate the table/column if needed.
	**/
	public static final int TRUNCATE_AS_NEEDED          = 0x1000;

		//Specifies Database column types. defined as in java.sql.Types.
      public static final int INTEGER     = 4;
      public static final int TINYINT     = -6;
      public static final int SMALLINT    = 5;
      /**
       * Value 2 is the code java.sql.Types calls NUMERIC.
       */
      public static final int NUMBER      = 2;
      public static final int DATE        = 91;
      /**
       * Value 93 is the code java.sql.Types calls TIMESTAMP.
       */
      public static final int DATETIME    = 93;
      public static final int DOUBLE      = 8;
      public static final int REAL        = 7;
      public static final int FLOAT       = 6;
      public static final int BIGINT      = -5;
      public static final int DECIMAL     = 3;
      public static final int CHAR        = 1;
      public static final int VARCHAR     = 12;
      public static final int LONGVARCHAR = -1;
      public static final int CLOB        = 2005;
}
