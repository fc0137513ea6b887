/*
 * Parse-tree node for the Terminal id; constructors only pass arguments to ExprNode.
 */
package mellano.core.expr;

class NodeTerminal extends ExprNode {
    public NodeTerminal(int id) {
			super(id);
		}

    public NodeTerminal(ExpressionParser p, int id) {
			super(p, id);
		}
}
