/*
 * Parse-tree node for the ParamList id; constructors only pass arguments to ExprNode.
 */
package mellano.core.expr;

class NodeParamList extends ExprNode {
    public NodeParamList(int id) {
			super(id);
		}

    public NodeParamList(ExpressionParser p, int id) {
			super(p, id);
		}
}
