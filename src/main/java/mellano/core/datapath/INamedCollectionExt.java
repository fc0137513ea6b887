package mellano.core.datapath;

/**
 * INamedCollectionExt is implemented by objects that need to manage more info.
 *
 */
public interface INamedCollectionExt extends INamedCollection
{

	/**
	 * Given a collection name, this interface must supply a method that gets
	 * an object from a sub-object of the collection by its name.
	 * @param sourceClassName
	 * @return method name
	 */
	public String getGetByNameMethodName( String sourceClassName );

	/**
	 * Inform this object of the method that can be used to access object by name.
	 * @param sourceClassName
	 * @param methodName
	 */
	public void setGetByNameMethodName( String sourceClassName, String methodName );

}
