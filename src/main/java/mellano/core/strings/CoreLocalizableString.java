package mellano.core.strings;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The CoreLocalizableString class provides an implementation of the
 * {@link LocalizableString} interface.
 * <p>
 * <b>Format Specification:</b>
 * <p>
 * The format of CoreLocalizableString strings follows the java.text.MessageFormat
 * specification. A short overview of the syntax is given here, but for a full
 * specification see MessageFormat in the documentation of the J2SE SDK.
 * <p>
 * Strings are constructed using a pattern which is made up of optional plain
 * text, and one or more argument specifiers.  An argument specifier is a series
 * of characters enclosed in braces '{}'.  The simplest argument specifier is
 * has a number only.  This number identifies a replacable parameter passed to
 * the constructor.  The parameters are mapped with the argument specifier
 * as follows:  {0} maps to the first parameter passed, {1} maps to the second
 * parameter, and so on.
 * <p>
 * CoreLocalizableString is equally capable of formatting datetime and number
 * values, as well as performing conditional formating.  To make use of these
 * features, a more complex format pattern is used.  The format of a non-trivial
 * format pattern is as follows: {ArgNum,FormatType,pattern}.  ArgNum is the
 * numeric reference to the parameter, as described earlier. FormatType id the
 * datatype of the argument (see the java.text.MessageFormat documentation for
 * a list of allowed FormatType values).  The pattern is a sub-pattern for types
 * date, time, number, and conditionals, and is free-format text for type string.
 * <p>
 * Arguments passed to the constructor can of any Java type, including other 
 * CoreLocalizableStrings.  CoreLocalizableString uses toString() to convert 
 * arguments to strings, except for java.util.Date and java.lang.Number types which
 * have their own formatting conventions.
 *
 */
public final class CoreLocalizableString implements LocalizableString {

  /**
   * A fixed serial id, since LocalizableString extends Serializable and instances may be
   * serialized with their parameters.
   */
  private static final long serialVersionUID = 1L;

  /**
   * The name of the resource bundle that contains this string
   */
  private String m_BundleName;

  /**
   * The optional classloader used to load the resource bundle indicated by this
   * object. This field is transient because classloaders are typically not
   * serializable.
   */
  private transient ClassLoader m_Loader;

  /**
   * The key/ID of this string within its resource bundle
   */
  private String m_Key;

  /** 
   * The parameters inserted into the string's placeholders
   */
  private Object[] m_Params;

  /**
   * Create an instance of this class that is initialized with the
   * specified bundle name, string resource key and parameters for
   * string replacement, using the class loader of this class.
   * 
   * @param strBundleName The name of the bundle from which the string's
   *                      resource should be pulled 
   * @param strKey        The string resource's unique identifier
   * @param oParams       The objects that service as params for this string
   */ 
  public CoreLocalizableString(String strBundleName, String strKey, Object... oParams) {
    // Uses this class's loader, which is also what isValid and toString fall back to when the
    // stored loader is null.
    this(CoreLocalizableString.class.getClassLoader(), strBundleName, strKey, oParams);
  }
    
  /**
   * Create an instance of this class that is initialized with the
   * specified class loader, bundle name, string resource key and
   * parameters for string replacement.
   * 
   * @param loaderClassLoader The class loader to be used to load the resource bundle
   * @param strBundleName The name of the bundle from which the string's
   *                      resource should be pulled 
   * @param strKey        The string resource's unique identifier
   * @param oParams       The objects that service as params for this string
   */ 
  public CoreLocalizableString(ClassLoader loaderClassLoader,
                               String strBundleName,
                               String strKey,
                               Object... oParams) {
    // The loader may be null here. It is also null after deserialization because the field is
    // transient, and the render methods then substitute this class's loader.
    m_Loader = loaderClassLoader;
    m_BundleName = strBundleName;
    m_Key = strKey;

    // allocate memory and load parameters,
    // cast to string any non-localizable strings

    m_Params = new Object[oParams.length];

    // The parameter array itself must not be null. Passing (Object[]) null makes oParams.length
    // throw NullPointerException, while null elements are kept as null.
    Object obj;
    for (int nIdx = 0; nIdx < oParams.length; nIdx++) {
      // If there is a 'null' parameter, it is put in array as 'null'.

      obj = oParams[nIdx];

      // Nested strings, dates and numbers are kept as objects so MessageFormat can format them per
      // locale and nested strings render in the caller's locale. Any other value is frozen to its
      // toString() now, so later changes to that object are not reflected. The array then holds
      // only serializable values or null.
      if (obj instanceof LocalizableString ||
          obj instanceof Date ||
          obj instanceof Number) {
	    m_Params[nIdx] = obj;
      } else {
	    if (obj != null) 
	      m_Params[nIdx] = obj.toString();
	    else
	      m_Params[nIdx] = null;
      }
    }
  }
    
  /** 
   * Checks if this Localizable String can be properly interpreted
   * in the default locale.
   *
   * @return true if it can be interpreted, else false
   */
  public boolean isValid() {
    return isValid(null);
  }

  /** 
   * Checks if this Localizable String can be properly interpreted
   * in the provided locale.
   *
   * @param pLocale The locale to do the interpretation in
   * @return true if it can be interpreted, else false
   */
  public boolean isValid(Locale pLocale) {
    // A null locale means the JVM default locale at the time of the call, not at construction.
    if (pLocale == null) {
        pLocale = Locale.getDefault();
    }
    // Restores the loader lost on deserialization.
    if (m_Loader == null) {
        m_Loader = CoreLocalizableString.class.getClassLoader();
    }

    // This only checks that the bundle and key resolve. A pattern that MessageFormat rejects, or
    // arguments that don't fit it, still count as valid. Any failure, including a null bundle name
    // or key, yields false instead of an exception.
    try {
      ResourceBundle curRes = ResourceBundle.getBundle(m_BundleName, pLocale, m_Loader);
      curRes.getString(m_Key);
    }
    catch (Throwable theEx) {
      return false;
    }
    return true;
  }

  /**
   * Return a string with substitutions done for the default locale
   * @return the substituted string
   */
  public String toString() { 
    return toString((Locale)null);
  }

  /** 
   * Render a string with substitutions done for the specified
   * run-time Locale, used both for the resource and for message
   * formatting, and return some 'tag' text built from the key and
   * parameters if the resource cannot be found or formatted.
   *
   * @param pLocale       the Locale enum specifying the runtime locale
   *                      for retrieving the resource (and rendering the
   *                      substitution parameters)
   * @return String       the resulting translated string
   */
  public String toString(Locale pLocale) {
    // The same locale is used both for the bundle lookup and for formatting numbers and dates.
    return toString(pLocale, pLocale);
  }

  /** 
   * Render a string with substitutions done for the specified
   * run-time resource Locale and message formatting Locale, and
   * return some 'tag' text built from the key and parameters if
   * the resource cannot be found or formatted.
   *
   * @param pLocale       the Locale enum specifying the runtime locale
   *                      for retrieving the resource
   * @param webappLocale  the Locale used to format the substitution
   *                      parameters; defaults to pLocale if null
   * @return String       the resulting translated string
   */
  public String toString(Locale pLocale, Locale webappLocale) {

    if (pLocale == null) {
      pLocale = Locale.getDefault();
    }
    // The formatting locale falls back to the already resolved resource locale, so (null, null)
    // uses the default locale for both.
    if (webappLocale == null) {
      webappLocale = pLocale;
    }
    if (m_Loader == null) {
      m_Loader = CoreLocalizableString.class.getClassLoader();
    }

    try {
      Object[] oArgsArray = new Object[m_Params.length];
      for (int nIdx = 0; nIdx < m_Params.length; nIdx++) {
        // Nested strings are rendered first, with both locales. A nested CoreLocalizableString
        // returns its tag text instead of throwing, so its failure does not trigger this string's
        // fallback.
        if (m_Params[nIdx] instanceof LocalizableString) {
          oArgsArray[nIdx] = ((LocalizableString)m_Params[nIdx]).toString(pLocale, webappLocale);
        } else {
          oArgsArray[nIdx] = m_Params[nIdx];
        }
      }

      ResourceBundle curRes = ResourceBundle.getBundle(m_BundleName, pLocale, m_Loader);
      String s = curRes.getString(m_Key);
      // The resource text is the MessageFormat pattern itself, so literal apostrophes must be
      // written as '' and literal braces must be quoted.
      MessageFormat f = new MessageFormat(s, webappLocale);
      return f.format(oArgsArray, new StringBuffer(), null).toString();
    } catch (Throwable theEx) {
      // A missing bundle or key, a bad pattern, or an argument that doesn't fit its format type
      // all give tag text instead of an exception. For example, key "expFileDelErr" with parameter
      // "/tmp/x" gives "!!! expFileDelErr(/tmp/x)". Parameters are appended as stored, so nested
      // strings use their default-locale toString() and nulls print as "null".
      StringBuffer b = new StringBuffer();
      b.append("!!! ").append(m_Key).append("(");
      for (int n=0; n<m_Params.length; n++) {
        b.append(m_Params[n]);
        if (n < m_Params.length - 1) {
          b.append(",");
        }
      }
      b.append(")");
      
      return b.toString();
    }
  }

} // class CoreLocalizableString
