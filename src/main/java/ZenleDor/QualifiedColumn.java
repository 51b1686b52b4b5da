package ZenleDor;

/**
 * Base representation of a column from the select list with a table name
 * prefix.
 * Column name can have delimiters like '[name]', 'Name' etc.
 */
public class QualifiedColumn extends ColumnBase {

  /**
   * Constructs a <code>QualifiedColumn</code> from an input field.
   *
   * @param expr the input field
   * @param owner parent of this column
   * @param parent catalog and schema names
   */
  public QualifiedColumn(final InputField expr, final DatabaseObject owner, final ColumnKey parent) {
    this(expr, expr.getExpression(), expr.getName(), parent, expr.getAlias(), null, owner);
    // The pseudo-column flag is set only when column metadata exists, and then to whether
    // IsPseudoColumn equals "true".
    final ColumnInfo columnInfo = expr.getColumnInfo();
    if (columnInfo != null) {
      final ColumnMeta columnMeta = columnInfo.getMeta();
      if (columnMeta != null) {
        setPseudoColumn(ValueUtils.isEqual(columnMeta.getProperty("IsPseudoColumn"), "true"));
      }
    }
  }

  /**
   * A simple copy constructor
   * @throws Exception
   *
   * @param node <code>ParamNode</code> object to copy
   */
  protected QualifiedColumn(final ParamNode node) throws Exception {
    // The parent key from node.getParentKey() is replaced with node.getSourceKey() two lines
    // below.
    this(node.getOriginal(), node.getTarget(), node.getColumnName(), node.getParentKey(), node.getColumnAlias(), node.getTableName(), node.getParentObject());
    setPseudoColumn(node.isPseudoColumn());
    setParentKey(node.getSourceKey());
    setValueInfo(node.getValueInfo());
  }

  /**
   * Constructs a <code>QualifiedColumn</code> with the given parameters.
   *
   * @param original   the original argument node{@link ArgumentNode}
   * @param target     the value to target argument node{@link ArgumentNode}
   * @param columnName the column's name
   * @param parent     target column'parent key {@link ColumnKey}
   * @param alias      the column's alias
   * @param tableName  the column's table name
   * @param owner      the column's parent
   */
  protected QualifiedColumn(final ArgumentNode original, final ArgumentNode target, final String columnName,
      final ColumnKey parent, final String alias, final String tableName, final DatabaseObject owner) {
    super(original, target, columnName, parent, alias, tableName, owner);
  }

  /**
   * Takes the owner, column name and parent key from the other node unless it is qualified.
   */
  @Override
  public void mergeFrom(final ParamNode node) throws Exception {
    // Don't overwrite QualifiedColumn.
    if (node.isQualified())
      return;
    // Qualified nodes are never overwritten. The current names are validated only when the owner
    // is the same object, before being replaced.
    if (getOwner() == node.getOwner()) {
      // Validate the current names.
      NameChecker.validate(getColumnName(), getParentKey());
    }
    // Update owner
    setOwner(node.getOwner());
    // Set column name and parent key.
    setColumnName(node.getColumnName());
    setParentKey(node.getParentKey());
  }

  /**
   * Preform shallow copy for argument node.
   *
   * @return the same type of argument node.
   * @throws Exception
   */
  @Override
  protected ColumnBase copy() throws Exception {
    return new QualifiedColumn(this);
  }

  /**
   * Returns a debug representation of the column.
   *
   * @return column name, parent key and table name
   */
  @Override
  public String toString() {
    // Gives "<name:parentKey:table>", for example "<Id:k:Account>", with null parts printed as
    // "null".
    return "<" + getColumnName() + ":" + getParentKey() + ":" + getTableName() + ">";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StringBuilder appendQualifiedName(final StringBuilder buffer) throws Exception {
    // A table prefix is written only for a non-empty table name, giving "[Account].[Id]" or just
    // "[Id]".
    if (!ValueUtils.isEmpty(getTableName())) {
      appendBracketed(buffer, getTableName()).append(".");
    }
    return appendBracketed(buffer, getColumnName());
  }

  /**
   * Reset state.
   */
  @Override
  public void clearState() {
  }

  /**
   * Append bracketed argument node to buffer
   *
   * @param buffer target string buffer
   * @param name - argument name
   * @return result string buffer argument
   */
  public static StringBuilder appendBracketed(final StringBuilder buffer, final String name) {
    // The name is escaped against the bracket delimiters before being wrapped in brackets.
    final String column = TextFormatter.escape(name, "[", "]");
    buffer.append("[").append(column).append("]");
    return buffer;
  }
}
