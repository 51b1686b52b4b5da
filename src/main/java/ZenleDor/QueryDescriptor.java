package ZenleDor;

/**
 * This is a set of query descriptor data
 */
public class QueryDescriptor extends AbstractMessage
{
  private String tableName;
  private String schemaName;
  private String objectName;
  private String columnName;
  private String typeName;
  private long rowCount;
  private String filterField;
  private String filterValue;
  private String filterType;

  /**
   * Default constructor
   */
  public QueryDescriptor()
  {
    // Every string starts as "" and rowCount as 0, so descriptors built here never return null
    // from their getters.
    tableName = "";
    schemaName = "";
    objectName = "";
    columnName = "";
    typeName = "";
    rowCount = 0L;
    filterField = "";
    filterValue = "";
    filterType = "";
  }

  /**
   * Creates a descriptor with the given values
   * @param tableName table name
   * @param schemaName data model name / schema name
   * @param objectName object name
   * @param columnName column name
   * @param typeName column type name
   * @param rowCount expected result set rows count
   * @param filterField filter field
   * @param filterValue filter value
   * @param filterType filter type
   */
  public QueryDescriptor(
    String tableName,
    String schemaName,
    String objectName,
    String columnName,
    String typeName,
    long rowCount,
    String filterField,
    String filterValue,
    String filterType)
  {
    // Arguments are stored as given, so null values passed here come back from the getters.
    this.tableName = tableName;
    this.schemaName = schemaName;
    this.objectName = objectName;
    this.columnName = columnName;
    this.typeName  = typeName;
    this.rowCount = rowCount;
    this.filterField = filterField;
    this.filterValue = filterValue;
    this.filterType = filterType;
  }

  /**
   * get field name for this query
   * @return get filter field
   */
  public String getFilterField()
  {
    return filterField;
  }

  /**
   * get field value for this query
   * @return filter value
   */
  public String getFilterValue()
  {
    return filterValue;
  }

  /**
   * get field type for this query
   * @return filter type
   */
  public String getFilterType()
  {
    return filterType;
  }

  /**
   * clone this instance
   * @return clone
   * @throws CloneNotSupportedException if cloning is not supported
   */
  @Override
  public Object clone() throws CloneNotSupportedException
  {
    // Public override so callers can copy a descriptor; the copying itself is done by the
    // superclass.
    return super.clone();
  }
}
