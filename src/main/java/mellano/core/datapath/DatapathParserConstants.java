package mellano.core.datapath;

/**
 * Token kind ids for the datapath parser. tokenImage is indexed by the same ids, so tokenImage[6]
 * is "(" for LPAREN = 6. Ids 1 to 5 are whitespace literals with no named constant. A new token
 * needs its constant and its tokenImage entry at the same position.
 */
interface DatapathParserConstants {

	/** End of File. */
	int EOF = 0;
	/** RegularExpression Id. */
	int LPAREN = 6;
	/** RegularExpression Id. */
	int RPAREN = 7;
	/** RegularExpression Id. */
	int LBRACE = 8;
	/** RegularExpression Id. */
	int RBRACE = 9;
	/** RegularExpression Id. */
	int LBRACKET = 10;
	/** RegularExpression Id. */
	int RBRACKET = 11;
	/** RegularExpression Id. */
	int SEMICOLON = 12;
	/** RegularExpression Id. */
	int COMMA = 13;
	/** RegularExpression Id. */
	int DOT = 14;
	/** RegularExpression Id. */
	int AT = 15;
	/** RegularExpression Id. */
	int COLON = 16;
	/** RegularExpression Id. */
	int DOLLAR = 17;
	/** RegularExpression Id. */
	int REFERENCE = 18;
	/** RegularExpression Id. */
	int QUOTE = 19;
	/** RegularExpression Id. */
	int DOUBLEQUOTE = 20;
	/** RegularExpression Id. */
	int XMLElement = 21;
	/** RegularExpression Id. */
	int AttribToken = 22;
	/** RegularExpression Id. */
	int DBPropNameToken = 23;
	/** RegularExpression Id. */
	int DBFilter = 24;
	/** RegularExpression Id. */
	int NestedDBFilter = 25;
	/** RegularExpression Id. */
	int NodePath = 26;
	/** RegularExpression Id. */
	int IDENTIFIER = 27;
	/** RegularExpression Id. */
	int CONTEXT_IDENTIFIER = 28;
	/** RegularExpression Id. */
	int ContextName = 29;
	/** RegularExpression Id. */
	int CHARACTERSEQUENCE = 30;
	/** RegularExpression Id. */
	int NAMED_TOKEN = 31;
	/** RegularExpression Id. */
	int LETTER = 32;
	/** RegularExpression Id. */
	int DIGIT = 33;
	/** RegularExpression Id. */
	int CONTEXT_NAMED_TOKEN = 34;
	/** RegularExpression Id. */
	int CONTEXT_NAME_LETTER = 35;
	/** RegularExpression Id. */
	int CONTEXT_NAME_DIGIT = 36;
	/** RegularExpression Id. */
	int JDBC_NAMED_TOKEN = 37;
	/** RegularExpression Id. */
	int JDBC_LETTER = 38;
	/** RegularExpression Id. */
	int DELIMITEDTOKEN = 39;
	/** RegularExpression Id. */
	int QUOTED_IDENTIFIER = 40;
	/** RegularExpression Id. */
	int STRING_LITERAL = 41;

	/** Lexical state. */
	int DEFAULT = 0;

	/** Literal token values. */
	String[] tokenImage = { "<EOF>", "\" \"", "\"\\t\"", "\"\\n\"", "\"\\r\"", "\"\\f\"", "\"(\"", "\")\"", "\"{\"", "\"}\"", "\"[\"",
			"\"]\"", "\";\"", "\",\"", "\".\"", "\"@\"", "\":\"", "\"$\"", "\"->\"", "\"\\\'\"", "\"\\\"\"", "\"!element\"", "<AttribToken>",
			"<DBPropNameToken>", "<DBFilter>", "<NestedDBFilter>", "<NodePath>", "<IDENTIFIER>", "<CONTEXT_IDENTIFIER>", "<ContextName>",
			"<CHARACTERSEQUENCE>", "<NAMED_TOKEN>", "<LETTER>", "<DIGIT>", "<CONTEXT_NAMED_TOKEN>", "<CONTEXT_NAME_LETTER>",
			"<CONTEXT_NAME_DIGIT>", "<JDBC_NAMED_TOKEN>", "<JDBC_LETTER>", "<DELIMITEDTOKEN>", "<QUOTED_IDENTIFIER>", "<STRING_LITERAL>" };

}
