package mellano.core.datapath;

/**
 * 
 * INamedCollection is used internally by data path to support named collections
 * objects.
 * 
 */
public interface INamedCollection {

}
