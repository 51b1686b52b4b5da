/*
 * Models an IN(targets) expression bound to a table. Its children supply target values and decide
 * the predicate it builds.
 */
package ZenleDor;

import java.util.Iterator;

class InTargetsExpr extends BaseExpression {


    public InTargetsExpr(DatabaseObject table) {
        super("IN(targets)", table, true);
    }

    /**
     * Returns the target values only if every child is a ParamNode whose table alias equals the
     * argument's alias. The first child that fails the test makes the whole result null, so a
     * partial array is never returned.
     */
    public SqlNode[] getTargetValues(ColumnKey table) {
        SqlNode[] values = new SqlNode[size()];
        int i = 0;
        Iterator<ValueContainer> it = iterator();
        while (it.hasNext()) {
            ValueContainer child = it.next();
            if (child instanceof ParamNode &&
                ValueUtils.equal(((ParamNode) child).getTable().getAlias(), table.getAlias())) {
                values[i++] = ((ParamNode) child).getTargetValue();
            } else {
                return null;
            }
        }
        return values;
    }

    @Override
    public boolean isSingleValued() {
        return true;
    }

    @Override
    public boolean isRootBoolean() {
        // Walk up to the topmost parent and let it decide.
        DatabaseObject node = this;
        DatabaseObject parent;
        // Follows getParentNode up to the topmost node. A node with no parent answers false;
        // otherwise the root's answer is used.
        while ((parent = node.getParentNode()) != null) {
            node = parent;
        }
        return (node != this) && node.isRootBoolean();
    }

    @Override
    public boolean isAnyChildTrue() {
        for (ColumnSpec child : getChildren()) {
            if (child.isAnyChildTrue()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public PredicateNode buildPredicate(boolean ifTrue) {
        // With two or more children an EmptyTreeNode is returned; with one child or none the base
        // predicate is built.
        if (size() > 1) {
            return new EmptyTreeNode();
        } else {
            return super.buildPredicate(ifTrue);
        }
    }

}
