package mellano.core;

/**
 * Operations that implement this are retriable. State the reason
 * in JavaDoc for the class.
 *
 */
public interface CoreRetriable {

}
