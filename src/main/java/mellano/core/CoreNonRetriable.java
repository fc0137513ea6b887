package mellano.core;

/**
 * Operations that implement this may not be retried. State the
 * reason in the JavaDoc for the class.
 *
 */
public interface CoreNonRetriable {

}
