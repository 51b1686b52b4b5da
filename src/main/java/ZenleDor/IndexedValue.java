/*
 * Immutable pair of an integer index and a ColumnKey value.
 */
package ZenleDor;

class IndexedValue
{
    IndexedValue(int index, ColumnKey value)
    {
        this.index = index;
        this.value = value;
    }
    
    public final ColumnKey value;
    public final int index;
}
