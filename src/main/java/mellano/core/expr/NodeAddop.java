/*
 * Parse-tree node for the Addop id; both constructors turn m_SpaceOut on.
 */
package mellano.core.expr;

class NodeAddop extends ExprNode {
    public NodeAddop(int id) {
			super(id);
			m_SpaceOut = true;
		}

    public NodeAddop(ExpressionParser p, int id) {
			super(p, id);
			m_SpaceOut = true;
		}
}
