/*
 * Represents a column with no table, using a shared no-table key. After visit hands it a
 * ColumnKey, resolveName returns that key's name instead of the inherited label. The copy
 * constructor carries the key over, so copy keeps the resolved name.
 */
package ZenleDor;

public class NamedColumn extends QualifiedColumn implements RowVisitor
{
    NamedColumn(FieldValue value, DatabaseObject owner, String name)
    {
        // The display name is the same as the column name.
        this(value, owner, name, name);
    }
    
    protected NamedColumn(ArgumentNode node, DatabaseObject owner, String name, String displayName)
    {
        // The node is passed as both of the first two arguments, together with the shared no-table
        // key and the NO_TABLE marker.
        super(node, node, name, noTableKey, displayName, ColumnKey.NO_TABLE, owner);
    }
    
    protected NamedColumn(NamedColumn other) throws Exception
    {
        super(other);
        nameKey = other.nameKey;
    }
    
    @Override
    protected ColumnBase copy() throws Exception
    {
        return new NamedColumn(this);
    }
    
    /**
     * nameKey is null until visit is called, unless the instance was copied from one that had it
     * set.
     */
    protected String resolveName()
    {
        return (nameKey == null) ? super.getLabel() : nameKey.getName();
    }
    
    @Override
    public void visit(ColumnKey key)
    {
        nameKey = key;
    }
    
    private static ColumnKey noTableKey = new ColumnKey(ColumnKey.NO_TABLE);
    private ColumnKey nameKey;
}
