/*
 * Parse-tree node for the Function id; constructors only pass arguments to ExprNode.
 */
package mellano.core.expr;

class NodeFunction extends ExprNode {
    public NodeFunction(int id) {
			super(id);
		}

    public NodeFunction(ExpressionParser p, int id) {
			super(p, id);
		}
}
