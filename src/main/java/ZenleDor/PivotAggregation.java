/*
 * Turns a pivot function call into one output column per pivoted column name, all typed like the
 * first child, and feeds the last value of each source row into a single shared OneRowResultSet.
 * The constructor reads the call's arguments through initPivot. initialize must run before
 * processRow because it creates the aggregator. filterRow keeps rows named after a pivot column
 * away from the base aggregation.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Represent aggregation column which needs to describe a pivot table.
 *
 */
class PivotAggregation extends AggregationBase {

  /** Pivot columns . */
  private List<String> pivotColumns;
  /** Has count aggregation. */
  private boolean hasCountAggregation;
  /** Container for processing rows. */
  private OneRowResultSet aggregator;

  public PivotAggregation(final FunctionCall pivotColumn,
      final DatabaseObject parent, final List<ColumnKey> additionalColumns) throws Exception {
    super(pivotColumn.getAlias(), parent);

    initPivot(pivotColumn);

  }

  /**
   * Reads pivot data from metadata.
   * @param pivotColumn pivot function call
   */
  private void initPivot(final FunctionCall pivotColumn) throws Exception {
    // Argument 0 names the aggregation and arguments 1 onward name the pivot columns, so fewer
    // than two arguments is an error. Example: arguments (m, A, B) give pivotColumns [A, B], and
    // hasCountAggregation is true only when m's name equals the count marker.
    if (pivotColumn.getArguments() == null || pivotColumn.getArguments().size() < 2  ) {
      throw new Exception("Wrong pivot data.");
    }
    pivotColumns = new ArrayList<>();

    for (int i = 1; i<pivotColumn.getArguments().size(); i++) {
      final String columnName = ((InputField)pivotColumn.getArguments().get(i)).getName();
      pivotColumns.add(columnName);
    }

    hasCountAggregation = ValueUtils.isEqual(((InputField)pivotColumn.getArguments().get(0)).getName(),
        "_@@@PIVOT_COUNT_AGGREGATION@@@_");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void filterRow(final ChildNode row, final ChildNode trow)  {
    boolean skipped = false;
    if (trow != null) {
      for (final String columnName : pivotColumns) {
        // A trow whose name equals any pivot column is skipped; a null trow is always passed to
        // the base filter.
        if (ValueUtils.isEqual(trow.getName(), columnName)) {
          skipped = true;
          break;
        }
      }
    }

    if (!skipped) {
      super.filterRow(row, trow);
    }
  }

  /**
   * Initialize collection.
   */
  @Override
  public void initialize(final QueryContext context) throws Exception {
    super.initialize(context);
    aggregator = new OneRowResultSet(getSource(),
        pivotColumns, hasCountAggregation);
  }

  /**
   * Open is ignored.
   */
  @Override
  protected void onOpen(final QueryContext context) throws Exception {
  }

  /**
   * create columns for pivot collection.
   */
  @Override
  protected ColumnMeta[] createColumns() {

    final DatabaseObject[] childs = getChildArray();
    if (childs == null || childs.length < 1) {
      throw new RuntimeException("Pivot column should be specified.");
    }
    // The first child's metadata supplies type, size, precision and the other attributes for every
    // pivot column, so the columns differ only in their name.
    final ColumnMeta baseCollection = childs[0].getSubRange(childs[0].getSize(), 0);
    final ColumnMeta []columns = new ColumnMeta[pivotColumns.size()];
    int i = 0;
    for (final String columnName : pivotColumns) {
      final PivotColumn column = new PivotColumn(getConnection(), baseCollection.getCatalogName(),
          baseCollection.getSchemaName(),
          getLabel(), getLabel(), columnName, columnName,
          baseCollection.getDataType(), baseCollection.getTypeName(),
          baseCollection.getColumnSize(), baseCollection.getPrecision(),
          baseCollection.getScale(), baseCollection.getRadix(),
          baseCollection.getNullable(), baseCollection.getReadOnly(),
          baseCollection.getSearchable(), baseCollection.getAutoIncrement(),
          baseCollection.getCaseSensitive(), baseCollection.getDisplaySize(),
          null, null, null);
      columns[i++] = column;
    }
    return columns;
  }

  /**
   * Read row and apply it to pivot column. At the moment of calling row is already read.
   */
  @Override
  protected ElementContext processRow(final Row row)
      throws Exception {
    // Loads the row's last value into the one aggregator and returns that same object for every
    // row, so its contents change on the next call.
    aggregator.loadRow(row.getValue(row.size() - 1));
    return aggregator;
  }

  /**
   * Gets row.
   */
  @Override
  protected ValueContainer getRow(final ElementContext context, final int rowIndex)
      throws Exception {
    return (ValueContainer) context.getItem(rowIndex);
  }
}
