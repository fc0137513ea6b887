/*
 * Node type ids for the parse tree. Each id is paired with the name at the same index in
 * jjtNodeName, so jjtNodeName[JJTPATHNAME] is "PathName".
 */
package mellano.core.expr;

interface ExpressionParserTreeConstants
{
		static final int JJTSTART 			= 0;
	  static final int JJTDEFAULT 		= 1;
	  static final int JJTIF 					= 2;
	  /**
	   * Unlike the other entries, this id's name is the lower-case "void".
	   */
	  static final int JJTVOID 				= 3;
	  static final int JJTOR 					= 4;
	  static final int JJTAND 				= 5;
	  static final int JJTNOT 				= 6;
	  static final int JJTRELOP 			= 7;
	  static final int JJTADDOP 			= 8;
	  static final int JJTMULOP 			= 9;
	  static final int JJTUNARY 			= 10;
	  static final int JJTCONSTANT 		= 11;
	  static final int JJTTERMINAL 		= 12;
	  static final int JJTFUNCTION 		= 13;
	  static final int JJTPARAMLIST 	= 14;
	  static final int JJTSUBEXP 			= 15;
	  static final int JJTPATHNAME 		= 16;
          
	  /**
	   * There are seventeen names, one for each id from 0 to 16. A new id needs its name appended
	   * at the same position.
	   */
	  public static final String[] jjtNodeName = {
	    "Start",
	    "Default",
	    "If",
	    "void",
	    "Or",
	    "And",
	    "Not",
	    "Relop",
	    "Addop",
	    "Mulop",
	    "Unary",
	    "Constant",
	    "Terminal",
	    "Function",
	    "ParamList",
	    "SubExp",
	    "PathName",
	  };

}
