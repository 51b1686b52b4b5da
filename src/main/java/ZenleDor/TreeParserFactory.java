/*
 * A cursor whose node parser gathers values into sorted trees, one per key. newParser wraps a
 * slice of the child node. descend gives the state a new PartitionStore when the row has no more
 * than level entries. visit treats the first expression of each filter group as the key and the
 * second as the value.
 */
package ZenleDor;

import java.util.List;

class TreeParserFactory extends AbstractCursor {

    public TreeParserFactory(FunctionCall operand, DatabaseObject parent) {
        super(operand, parent);
    }

    @Override
    protected AbstractCursor.NodeParser newParser(ChildNode tnode, QueryContext dc)
            throws Exception {
        return new TreeNodeBuilder(tnode.slice(-1, 1), dc);
    }

    class TreeNodeBuilder extends AbstractCursor.NodeParser {

        public TreeNodeBuilder(TreeNode node, QueryContext dc) {
            super(node, dc);
        }

        @Override
        public CursorState descend(Row res,
                int level, boolean flag) {
            CursorState super_state = super.descend(res, level, flag);

            if (res.size() <= level) {
                super_state.setStore(new PartitionStore(getContext()));
            }

            return super_state;
        }

        @Override
        public ExprNode visit(CursorState state,
                ExprNode e, List<ExprNode> reserved, int offset,
                boolean spec, int expected_column) throws Exception {
            FilterGroupNode fn = (FilterGroupNode) e;
            ExprNode keyExpr = fn.get(0);
            ExprNode valueExpr = fn.get(1);
            Key k = OneRowResultSet.newColumnKey(keyExpr);
            PartitionStore s = state.getStore();
            RowSink tree = s.getTree(k);

            // The first value for a key creates its SortedRowTree and stores it; later values with
            // the same key go into that tree.
            if (tree == null) {
                tree = new SortedRowTree(0, true, k);
                s.putTree(k, tree);
            }
            tree.add(valueExpr);
            return state;
        }
    }

}
