/*
 * Parse-tree node for the And id; both constructors turn m_SpaceOut on.
 */
package mellano.core.expr;

class NodeAnd extends ExprNode {
    public NodeAnd(int id) {
			super(id);
			m_SpaceOut = true;
		}

    public NodeAnd(ExpressionParser p, int id) {
			super(p, id);
			m_SpaceOut = true;
		}
}
