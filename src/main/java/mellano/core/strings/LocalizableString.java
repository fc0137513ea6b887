package mellano.core.strings;

import java.io.Serializable;
import java.util.Locale;

/**
 * Interfaces implemented by classes that provide a way of composing a string
 * and rendering this string to a Locale with passed arguments.
 *
 */
public interface LocalizableString extends Serializable {

  /**
   * Return a string with substitutions done for the default locale.
   * @return the substituted string
   */
  public String toString();

  /**
   * Return a string with substitutions done for the specified Locale.
   * @param locale - The locale to format the string to. If 'locale' is null,
   * default implementation must use the default locale
   * @return the substituted string
   */
  public String toString(Locale locale);

  /** 
   * Render a string with substitutions done for the specified run-time resource Locale
   * and message formatting Locale, and return some 'tag' text if the specified
   * resource cannot be found or formatted.
   *
   * @param pLocale       the Locale enum specifying the runtime locale
   *                      for retrieving the resource
   * @param webappLocale  the Locale used to format the substitution
   *                      parameters
   * @return String       the resulting translated string
   */
  public String toString(Locale pLocale, Locale webappLocale);

  /** 
   * Checks if this LocalizableString can be properly interpreted
   * in the default locale.
   *
   * @return true if it can be interpreted, else false
   */
  public boolean isValid();

  /** 
   * Checks if this LocalizableString can be properly interpreted
   * in the provided locale.
   *
   * @param pLocale The locale to do the interpretation in
   * @return true if it can be interpreted, else false
   */
  public boolean isValid(Locale pLocale);
}
