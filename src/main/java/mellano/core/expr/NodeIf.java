/*
 * Parse-tree node for the If id; both constructors turn m_SpaceOut on.
 */
package mellano.core.expr;

class NodeIf extends ExprNode {
    public NodeIf(int id) {
			super(id);
			m_SpaceOut = true;
		}

    public NodeIf(ExpressionParser p, int id) {
			super(p, id);
			m_SpaceOut = true;
		}
}
