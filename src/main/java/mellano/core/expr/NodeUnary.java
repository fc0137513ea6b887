/*
 * Parse-tree node for the Unary id; constructors only pass arguments to ExprNode.
 */
package mellano.core.expr;

class NodeUnary extends ExprNode {
    public NodeUnary(int id) {
			super(id);
		}

    public NodeUnary(ExpressionParser p, int id) {
			super(p, id);
		}
}
