/*
 * Parse-tree node for the SubExp id; constructors only pass arguments to ExprNode.
 */
package mellano.core.expr;

class NodeSubExp extends ExprNode {
    public NodeSubExp(int id) {
			super(id);
		}

    public NodeSubExp(ExpressionParser p, int id) {
			super(p, id);
		}
}
