/*
 * Forwards each fetch event to the inherited listener and maps the row count to a cache-stats
 * entry. It counts as active only while cache stats are set and not closed.
 */
package ZenleDor;

class StatisticsReporter extends FetchReporter implements FetchListener
{
  private CacheStats cacheStats = null;

  /** This is the default constructor */
  public StatisticsReporter(SessionContext session)
  {
    super(session);
  }

  public void setCacheStats(CacheStats cacheStats)
  {
    this.cacheStats = cacheStats;
  }

  @Override
  protected boolean isActive()
  {
    return cacheStats != null && !cacheStats.isClosed();
  }

  @Override
  public void onRecordFetched(String tableName, String schemaName, int reload, long rowCount, long recordCount,
  long filteredRecordCount, String filterField, String filterValue, String filterType, int action)
  {
    // A reload value of 1 is reported as true, and the filtered record count is passed on in place
    // of the raw count.
    if (listener != null)
      listener.reportFetch(tableName, reload == 1, filteredRecordCount, cacheStats.getEntry(rowCount), "");
  }
}
