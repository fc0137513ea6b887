package mellano.core.mapping;

/**
 * This interface enables to create instances of specific classes.
 * 
 * @see Mappable
 */
public interface InstanceFactory {
  /**
   * Create an instance of the specified class.
   * 
   * @param type
   *          The specified class of the returned instances.
   */
  public Object create(Class type);
}
