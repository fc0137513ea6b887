/*
 * Parse-tree node for the PathName id; constructors only pass arguments to ExprNode.
 */
package mellano.core.expr;

class NodePathName extends ExprNode {
    public NodePathName(int id) {
			super(id);
		}

    public NodePathName(ExpressionParser p, int id) {
			super(p, id);
		}
}
