/*
 * Parse-tree node for the Or id; both constructors turn m_SpaceOut on.
 */
package mellano.core.expr;

class NodeOr extends ExprNode {
    public NodeOr(int id) {
			super(id);
			m_SpaceOut = true;
		}

    public NodeOr(ExpressionParser p, int id) {
			super(p, id);
			m_SpaceOut = true;
		}
}
