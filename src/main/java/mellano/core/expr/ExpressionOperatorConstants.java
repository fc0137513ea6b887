package mellano.core.expr;

/**
 * These constants describe the operators that are recognized in expressions.
 */
public final class ExpressionOperatorConstants {

  /**
   * The class only holds constants, and the private constructor keeps it from being instantiated.
   */
  private ExpressionOperatorConstants() {
  }

  /** '=' operator */
  public static final int EQUAL = 64;

  /** '<>' operator */
  public static final int NOTEQUAL = 62;

  /** '>' operator */
  public static final int GREATER = 60;

  /** '>=' operator */
  public static final int GREATEREQUAL = 61;

  /** '<' operator */
  public static final int LESS = 58;

  /** '<=' operator */
  public static final int LESSEQUAL = 59;

  /**
   * contains operator
   */
  public static final int CONTAINS = 15;

  /** 
   * starts operator
   */
  public static final int STARTS = 12;

  /**
   *  ends operator
   */
  public static final int ENDS = 14;

}
