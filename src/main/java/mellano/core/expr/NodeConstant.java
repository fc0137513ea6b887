/*
 * Parse-tree node for the Constant id; constructors only pass arguments to ExprNode.
 */
package mellano.core.expr;

class NodeConstant extends ExprNode {
    public NodeConstant(int id) {
			super(id);
		}

    public NodeConstant(ExpressionParser p, int id) {
			super(p, id);
		}
}
