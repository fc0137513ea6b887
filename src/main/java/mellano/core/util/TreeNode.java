package mellano.core.util;

/**
 * Generic tree implementation to be used for serialization packages.
 */
public interface TreeNode
{
	public String getName();

	public Object getValue();

	public TreeNode[] getChildren();

	/**
	 * A node with no children is simple. newInstance returns the implementing type, which the
	 * child casts in both implementations rely on.
	 */
	public boolean isSimpleType();

	/**
     * Creates a new instance of this class.
     * @param name
     * @param val can be a TreeNode[] or any other object
     */
    public TreeNode newInstance(String name, Object val);

    /**
     * Creates a new instance of this class.
     * @param name
     * @param children
     */
    public TreeNode newInstance(String name, TreeNode[] children);
}
