/*
 * Parse-tree node for the Default id; constructors only pass arguments to ExprNode.
 */
package mellano.core.expr;

class NodeDefault extends ExprNode {
    public NodeDefault(int id) {
			super(id);
		}

    public NodeDefault(ExpressionParser p, int id) {
			super(p, id);
		}
}
