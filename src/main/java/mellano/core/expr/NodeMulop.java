/*
 * Parse-tree node for the Mulop id; both constructors turn m_SpaceOut on.
 */
package mellano.core.expr;

class NodeMulop extends ExprNode {
    public NodeMulop(int id) {
			super(id);
			m_SpaceOut = true;
		}

    public NodeMulop(ExpressionParser p, int id) {
			super(p, id);
			m_SpaceOut = true;
		}
}
