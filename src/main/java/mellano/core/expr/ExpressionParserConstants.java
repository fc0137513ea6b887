/*
 * Token kind numbers and display images used by the expression lexer and parser. Each constant is
 * an index into tokenImage, so tokenImage[IF] is the quoted text "if" and
 * tokenImage[NUMERIC_LITERAL] is "<NUMERIC_LITERAL>". Kinds 1 to 5 are whitespace entries with no
 * named constant, which is why the keywords start at 6. A new token needs both a constant and an
 * image at the matching array position, or lookups through tokenImage will return another token's
 * text.
 */
package mellano.core.expr;

interface ExpressionParserConstants {
	
	  /**
	   * Kind 0 marks end of input, and tokenImage[0] is "<EOF>".
	   */
	  static final int EOF = 0;
		static final int IF 				= 6;
		static final int THEN 			= 7;
		static final int ELSE 			= 8;
		static final int AND 				= 9;
		static final int OR 				= 10;
		static final int NOT 				= 11;
		static final int STARTS 		= 12;
		static final int WITH 			= 13;
		static final int ENDS 			= 14;
		static final int CONTAINS 	= 15;
		static final int TRUE 			= 16;
		static final int FALSE 			= 17;
		static final int NULL 			= 18;
		static final int LIKE 			= 19;
		static final int ANY 				= 20;
		static final int COUNT 			= 21;
		static final int COUNTFLEX 	= 22;
		static final int COUNTWHERE = 23;
		static final int CURRENTDATE = 24;
		static final int ISUNKNOWN 	= 25;
		static final int DATEADD 		= 26;
		static final int DATEDIFF 	= 27;
		static final int EVERY 			= 28;
		static final int ISNUMBER 	= 29;
		static final int ISDATE 		= 30;
		static final int TONUMBER 	= 31;
		static final int TODATE 		= 32;
		static final int TOSTRING 	= 33;
		static final int TODISPLAYSTRING 	= 34;
		static final int TOINTEGER 	= 35;
		static final int ISMINDATE 	= 36;
		static final int ISMAXDATE 	= 37;
		static final int TOBOOLEAN 	= 38;
		static final int TOFLOAT 		= 39;
		static final int TODOUBLE 	= 40;
		static final int TOBIGDECIMAL 	= 41;
		static final int TOMONEY 		= 42;
		static final int TOCDO 			= 43;
		static final int TOCDOCOL 	= 44;
		static final int TOFOCUS 		= 45;
		static final int TOELEMENT 	= 46;
		/**
		 * Despite the constant's name, this kind's image at index 47 is "nonLocaleStrToType".
		 */
		static final int NONLOCALECONVERT 	= 47;
		static final int ISNULL 			= 48;
		static final int TOFOCUSOBJECT = 49;
		static final int LEFT_PAREN = 50;
		static final int RIGHT_PAREN = 51;
		static final int COLON = 52;
		static final int HASH = 53;
		/**
		 * BANG and AT show in tokenImage as <BANG> and <AT>, not as quoted literal text like the
		 * other single-character tokens.
		 */
		static final int BANG = 54;
		static final int DOLLAR = 55;
		static final int AT = 56;
		static final int HOOK = 57;
		static final int LESS = 58;
		static final int LESSEQUAL = 59;
		static final int GREATER = 60;
		static final int GREATEREQUAL = 61;
		/**
		 * "<>" has its own kind, separate from NOTEQUAL's "!=", so code that handles inequality
		 * must check both kinds.
		 */
		static final int NOTEQUAL = 62;
		static final int LESSGREATER = 63;
		static final int EQUAL = 64;
		static final int DOT = 65;
		static final int COMMA = 66;
		static final int PLUS = 67;
		static final int MINUS = 68;
		static final int MULTIPLY = 69;
		static final int DIVIDE = 70;
		static final int MODULO = 71;
		static final int REFERS = 72;
		/**
		 * These two keywords come after the operator kinds, so a range test from IF to
		 * TOFOCUSOBJECT does not match them.
		 */
		static final int PARAM_ASSIGN = 73;
		static final int TOJAVADATE = 74;
		static final int IS = 75;
		/**
		 * The last five kinds are pattern tokens, and their images are angle-bracketed names, not
		 * literal text.
		 */
		static final int NUMERIC_LITERAL 	= 76;
		static final int STRING_LITERAL 	= 77;
		static final int IDENTIFIER 			= 78;
		static final int LETTER 					= 79;
		static final int QUOTED_IDENTIFIER= 80;
	
		/**
		 * DEFAULT names a lexical state, not a token kind. It shares the value 0 with EOF, but the
		 * two numbers belong to separate sets.
		 */
		static final int DEFAULT = 0;
		
		/** Token literal values. */
		static final public String[] tokenImage = {
			"<EOF>",
			"\" \"",
			"\"\\t\"",
			"\"\\n\"",
			"\"\\r\"",
			"\"\\f\"",
			
			"\"if\"",
			"\"then\"",
			"\"else\"",
			"\"and\"",
			"\"or\"",
			"\"not\"",
			"\"starts\"",
			"\"with\"",
			"\"ends\"",
			"\"contains\"",
			"\"true\"",
			"\"false\"",
			"\"null\"",
			"\"like\"",
			"\"any\"",
			"\"count\"",
			"\"countFlex\"",
			"\"countWhere\"",
			"\"currentDate\"",
			"\"isUnknown\"",
			"\"dateAdd\"",
			"\"dateDiff\"",
			"\"every\"",
			"\"isNumber\"",
			"\"isDate\"",
			"\"toNumber\"",
			"\"toDate\"",
			"\"toString\"",
			"\"toDisplayString\"",
			"\"toInteger\"",
			"\"isMinDate\"",
			"\"isMaxDate\"",
			"\"toBoolean\"",
			"\"toFloat\"",
			"\"toDouble\"",
			"\"toBigDecimal\"",
			"\"toMoney\"",
			"\"toCdo\"",
			"\"toCdoCol\"",
			"\"toFocus\"",
			"\"toElement\"",
			"\"nonLocaleStrToType\"",
			"\"isNull\"",
			"\"toFocusObject\"",
			"\"(\"",
			"\")\"",
			"\":\"",
			"\"#\"",
			"<BANG>",
			"\"$\"",
			"<AT>",
			"\"?\"",
			"\"<\"",
			"\"<=\"",
			"\">\"",
			"\">=\"",
			"\"!=\"",
			"\"<>\"",
			"\"=\"",
			"\".\"",
			"\",\"",
			"\"+\"",
			"\"-\"",
			"\"*\"",
			"\"/\"",
			"\"%\"",
			"\"->\"",
			"\":=\"",
			"\"toJavaDate\"",
			"\"is\"",
			"<NUMERIC_LITERAL>",
			"<STRING_LITERAL>",
			"<IDENTIFIER>",
			"<LETTER>",
			"<QUOTED_IDENTIFIER>",
	};
	}
