/*
 * Abstract row source for concrete readers: advance steps through rows, columns are found by name
 * and read by index as strings, and hasValue is the negation of isNull.
 */
package ZenleDor;

public abstract class RowReader
{
    public abstract boolean advance();

    public abstract int getColumnIndex(String columnName);

    public abstract int getColumnCount()
            throws MarketoException;

    public abstract int getRowCount()
            throws MarketoException;

    public abstract boolean isNull(int columnIndex)
            throws MarketoException;

    public abstract String getString(int columnIndex)
            throws MarketoException;

    public boolean hasValue(int columnIndex)
            throws MarketoException
    {
        return !isNull(columnIndex);
    }
}
