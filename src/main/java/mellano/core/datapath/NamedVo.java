package mellano.core.datapath;

/**
 * Interface to be implemented by Vos that
 * are to be recognized by the data path
 */
public interface NamedVo
{
	/**
	 * Compared case-insensitively against a path token; a null name never matches.
	 */
	String getName();
}
