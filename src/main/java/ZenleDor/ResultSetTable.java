/*
 * Reads every row from a fetcher into a key table, one key per row, and answers contains by key
 * lookup.
 */
package ZenleDor;

class ResultSetTable extends KeyTable 
{
  public ResultSetTable(QueryContext query)
  {
    super(-99, query);
  }
  
  @Override
  public boolean contains(ValueContainer keyValue)
  {
    return containsKey(keyValue);
  }
  
  public void loadFromResultSet(ElementContext fetcher, QueryContext query) throws Exception
  { 
    ColumnDescriptor[] columnSeq = fetcher.getColumns();

    while (fetcher.next())
    {
      Key key = new EmptyTreeNode();
      // Each key holds all of the row's columns in column order, typed with that column's type and
      // the query's collation.
      for (int c = 0; c < columnSeq.length; c++)
      {
        Object val = fetcher.getObject(c);
        key.add(new TypedValue(val, columnSeq[c].getType(), query.getCollation()));
      }
      
      addKey(key);
    }
  }
}
