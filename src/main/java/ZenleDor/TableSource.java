/*
 * Declares a child node that takes indexed rows and reports its state and source row.
 */
package ZenleDor;

public interface TableSource extends ChildNode
{
    public abstract void accept(Row record, int index, boolean keepNulls);

    public abstract boolean isComplete();

    public abstract boolean isActive();

    public abstract Row getSource();
}
