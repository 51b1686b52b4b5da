package ZenleDor;

import java.util.Hashtable;

/**
 * Holds cache entries keyed by id; Hashtable synchronizes each individual call.
 */
final class EntryCache
{
   /**
    * allocateId yields 1 through 999999, then 0, then starts again at 1.
    */
   private int nextId = 0;

  private Hashtable<Long, CacheEntry> entries = null;

  /** This is the default constructor */
  public EntryCache()
  {
    entries = new Hashtable<Long, CacheEntry>();
  }

  /**
   * Creates a new cache entry for the specified columns
   * @return new cache entry
   */
  public CacheEntry createEntry(int columnType, String remark, QueryDefinition query) throws Exception
  {
    // After the id wraps around, put replaces any older entry that still holds the same id.
    CacheEntry entry = new CacheEntry(allocateId(), remark);
    entry.query = query;

    //new project-internal traditional columns 
    entry.internalColumns = new ColumnInfo[query.getSelectItems().length];
    for (int c = 0; c < entry.internalColumns.length; c++)
      entry.internalColumns[c] = new ColumnInfo("", "", "", query.getSelectItems()[c].getName(), "", columnType, 0, 253, 128, 0);

    //new project-internal value container array
    entry.values = new Object[entry.internalColumns.length];

    //new external traditional columns 
    entry.externalColumns = new ColumnInfo[query.getColumns().length];
    for (int c = 0; c < entry.externalColumns.length; c++)
      entry.externalColumns[c] = new ColumnInfo("", query.getColumns()[c].getTableName(),
      query.getColumns()[c].getTableName(), query.getColumns()[c].getColumnName(), query.getColumns()[c].getColumnName(),
        columnType, 0, 253, 0, 0);

    entries.put(entry.id, entry);

    return entry;
  }

  /**
   * removes the entry with the given id
   */
  public void removeEntry(long id)
  {
      if (entries.containsKey(id))
        entries.remove(id);
  }

  public CacheEntry getEntry(long id)
  {
    return entries.get(id);
  }

  /** Returns the next id, wrapping around to 0 after 999999 */
  private long allocateId()
  {
      if (nextId >= 999999)
        nextId = 0;
      else
        nextId++;

      return nextId;
  }
}
