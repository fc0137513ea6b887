/*
 * Parse-tree node for the Not id; both constructors turn m_SpaceOut on.
 */
package mellano.core.expr;

class NodeNot extends ExprNode {
    public NodeNot(int id) {
			super(id);
			m_SpaceOut = true;
		}

    public NodeNot(ExpressionParser p, int id) {
			super(p, id);
			m_SpaceOut = true;
		}
}
