/*
 * Parse-tree node for the Relop id; both constructors turn m_SpaceOut on.
 */
package mellano.core.expr;

class NodeRelop extends ExprNode {
    public NodeRelop(int id) {
			super(id);
			m_SpaceOut = true;
		}

    public NodeRelop(ExpressionParser p, int id) {
			super(p, id);
			m_SpaceOut = true;
		}
}
