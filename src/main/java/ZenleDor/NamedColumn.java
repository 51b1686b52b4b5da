package ZenleDor;

/**
 * Column whose name can be overridden by a ColumnKey passed to visit; until then the name comes
 * from the superclass label.
 */
public class NamedColumn extends QualifiedColumn implements RowVisitor
{
    NamedColumn(FieldValue value, DatabaseObject owner, String name)
    {
        this(value, owner, name, name);
    }
    
    protected NamedColumn(ArgumentNode node, DatabaseObject owner, String name, String displayName)
    {
        super(node, node, name, defaultOptions, displayName, QualifiedColumn.defaultType, owner);
    }
    
    /**
     * Copies the visited key too, so a copy resolves the same name as its source.
     */
    protected NamedColumn(NamedColumn other) throws Exception
    {
        super(other);
        options = other.options;
    }
    
    @Override
    protected ColumnBase copy() throws Exception
    {
        return new NamedColumn(this);
    }
    
    /**
     * options is null until visit is called, unless the instance was copied from one that had it
     * set.
     */
    protected String resolveName()
    {
        return (options == null) ? super.getLabel() : options.getName();
    }
    
    @Override
    public void visit(ColumnKey key)
    {
        options = key;
    }
    
    private static ColumnKey defaultOptions = new ColumnKey(QualifiedColumn.defaultType);
    private ColumnKey options;
}
