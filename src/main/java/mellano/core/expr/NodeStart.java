/*
 * Parse-tree node for the Start id; PreparedExprPassback holds one as the parsed form.
 */
package mellano.core.expr;

class NodeStart extends ExprNode {
    public NodeStart(int id) {
			super(id);
		}

    public NodeStart(ExpressionParser p, int id) {
			super(p, id);
		}
}
