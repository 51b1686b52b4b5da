/*
 * A nameless filter group node whose count is always zero.
 */
package ZenleDor;

class EmptyTreeNode extends FilterGroupNode {
    public EmptyTreeNode() {
        super(true, "", null, null, null);
    }

    @Override
    public int execute(ValueSource tables, QueryContext tableContext) {
        // The tables source must also be a ValueContainer, or this cast throws.
        return this.evaluate((ValueContainer)tables, tableContext);
    }

    @Override
    protected int getCount(ValueContainer columns) {
        return 0;
    }

    @Override
    public void addNode(ValueContainer newNode) {
        // Other empty nodes are attached directly and skip the parent class's handling of added
        // nodes.
        if (newNode instanceof EmptyTreeNode) {
            this.add(newNode);
        } else {
            super.addNode(newNode);
        }

    }
}
