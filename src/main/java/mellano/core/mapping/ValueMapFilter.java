package mellano.core.mapping;

/**
 * This interface is a marker for filtering objects out / into the value map.
 */
public interface ValueMapFilter {

}
