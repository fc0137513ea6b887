package mellano.core.mapping;

/**
 * This interface is just a marker for classes handled by the mapping service.
 * 
 * @see InstanceFactory
 */
public interface Mappable {
}
