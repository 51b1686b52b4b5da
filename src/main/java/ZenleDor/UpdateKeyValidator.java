package ZenleDor;

/**
 * UpdateKeyValidator implements key validation for update and delete actions.
 * 
 */
class UpdateKeyValidator
{
  /**
   * This method validates that the where clause is using primary key(s) to perform the update or delete operation
   * 
   * @param operation
   *          statement representing the update or delete operation
   * @param provider
   *          provider that supplies the settings and the table metadata
   * @throws Exception
   *           on a validation failure
   */
  public static void validateKeyOnlyUpdate(SqlStatement operation, DataProvider provider) throws Exception
  {

    // The check is skipped when batch validation is disabled or when non-key columns are allowed.
    // The provider property overrides the option, whose default is false.
    boolean validationDisabled = provider.isBatchValidationDisabled();

    // Non-key columns in the where clause may be allowed by a provider property
    boolean allowKeyless = provider.getBooleanProperty("AllowNonKeyColumnInWhereClause", provider.getBooleanOption(ConnectorOption.AllowUpdatesWithoutKey, false));

    // Only UPDATE and DELETE statements with a query are checked. Everything else returns without
    // checking.
    if (false == validationDisabled && false == allowKeyless && null != operation && null != operation.getQuery() && (ActionType.UPDATE == operation.getActionType() || ActionType.DELETE == operation.getActionType()))
    {
      SelectQuery UDQ = operation.getQuery();

      ColumnKey ck = UDQ.getTableKey();

      // Try to get the metadata for the given table.
      AttributeMetadata cMetadata = provider.getTableMetadata(ck.getCatalog(), ck.getSchema(), ck.getTable(), true);

      // Get the filter of the statement
      checkKeyFilter(UDQ.getFilter(), cMetadata);

    }

  }

  /**
   * This method computes the flags that tell how null and empty string values are handled.
   * 
   * @param provider
   *          provider that supplies the handling settings
   * @param mode
   *          (1 for insert, 2 for update)
   * @return the null handling flags
   */
  public static int computeNullFlags(DataProvider provider, int mode)
  {
    // Bits: 1 keeps empty strings, 2 keeps nulls, 4 ignores empty strings, 8 ignores nulls. A mode
    // other than 1 or 2 yields 0.
    int returnVal = 0;

    String emptyStringBlockType = null;
    String nullBlockType = null;

    // mode 1 is insert-mode
    if (1 == mode)
    {
      emptyStringBlockType = provider.emptyStringHandling.getInsertMode();
      nullBlockType = provider.nullHandling.getInsertMode();
    }

    // mode 2 is update-mode
    else if (2 == mode)
    {
      emptyStringBlockType = provider.emptyStringHandling.getUpdateMode();
      nullBlockType = provider.nullHandling.getUpdateMode();
    }

    // Check for empty string blockType
    if (!StringUtil.isEmpty(emptyStringBlockType))
    {
      // For example, insert mode with INSERTASEMPTY and IGNOREININSERT gives 1 | 8 = 9.
      if (emptyStringBlockType.equals("IGNOREININSERT")) returnVal |= 4;
      else if (emptyStringBlockType.equals("INSERTASEMPTY")) {
        returnVal |= 1;
      }

    }

    // Check for null blockType
    if (!StringUtil.isEmpty(nullBlockType))
    {
      if (nullBlockType.equals("IGNOREININSERT"))
        returnVal |= 8;
      else if (nullBlockType.equals("INSERTASNULL")) {
        returnVal |= 2;
      }
    }

    // Both the insert and update keywords are tested whatever the mode. Only the source of the
    // setting depends on the mode.
    if (!StringUtil.isEmpty(emptyStringBlockType))
    {
      if (emptyStringBlockType.equals("IGNOREINUPDATE")) returnVal |= 4;
      else if (emptyStringBlockType.equals("UPDATETOEMPTY")) {
        returnVal |= 1;
      }
    }

    // Check for null blockType
    if (!StringUtil.isEmpty(nullBlockType))
    {
      if (nullBlockType.equals("IGNOREINUPDATE"))
        returnVal |= 8;
      else if (nullBlockType.equals("UPDATETONULL")) {
        returnVal |= 2;
      }
    }

    return returnVal;

  }

  /**
   * This method applies null handling logic for empty, null and undefined value to perform batch, one-by-one inserts or updates
   * 
   * @param value
   *          to be applied to the column
   * @param computeNullFlags
   *          flags indicating how to handle null and empty values
   * @return result null/empty or actual value
   */
  public static Object applyNullHandling(Object value, int computeNullFlags)
  {

    // Worked case with flags 9: null becomes "", "" becomes null, and any other value is returned
    // unchanged.
    Object result = null;

    // value is null
    if (value == null)
    {

      // setting undefined to null
      if ((computeNullFlags & 0x4) > 0)
      {
        result = null;

      } else {
        // setting unknown to empty
        value = SpecialValues.UNKNOWN;

        if ((computeNullFlags & 0x1) > 0)
        {
          value = "";
          result = value;
        } else {
          result = value;
        }
      }

    } else if ("".equals(value))
    {
      // setting empty to null
      if ((computeNullFlags & 0x8) > 0)
      {
        result = null;
      } // setting empty to unknown
      else if ((computeNullFlags & 0x2) > 0)
      {
        result = null;
      } else {
        result = value;
      }
    } else {
      result = value;
    }

    return result;
  }

  /**
   * This method determines whether or not the filter is valid for batch updates and deletes
   * 
   * @param expression
   *          - the filter for the select query
   * @param cMetadata
   *          - the metadata for the columns (to determine whether or not they are keys)
   * @throws Exception
   */
  private static void checkKeyFilter(SqlExpression expression, AttributeMetadata cMetadata) throws Exception
  {
    // Check if we are at the leaf of the filter (the base case of the recursive method)
    if (expression instanceof ComparisonExpression)
    {
      // Accepted filters are AND trees of '=' comparisons between a key column and a FieldValue,
      // on either side.
      boolean columnIsKey = false;
      boolean eqOp = false;
      boolean comparedWithLiteral = false;
      String columnName = "";

      ComparisonExpression compare = (ComparisonExpression) expression;

      if (compare.getOperator() == ComparisonOperator.EQUAL)
        eqOp = true;

      if (compare.getLeft() instanceof ColumnValue)
      {
        columnName = ((ColumnValue) compare.getLeft()).getName();

        if (compare.getRight() instanceof FieldValue)
          comparedWithLiteral = true;
      } else if (compare.getRight() instanceof ColumnValue)
      {
        columnName = ((ColumnValue) compare.getRight()).getName();

        if (compare.getLeft() instanceof FieldValue)
          comparedWithLiteral = true;
      }

      // Sanity check to check that we extracted the metadata properly
      if (null != cMetadata && cMetadata.containsColumn(columnName))
        if (cMetadata.isKey(columnName))
          columnIsKey = true;
        else
          // A column property may mark the column as a key
          if (StringUtil.toBoolean(cMetadata.getColumnProperty(columnName, ColumnProperties.KEY_OVERRIDE), false))
            columnIsKey = true;

      if (!columnIsKey || !eqOp || !comparedWithLiteral)
      {
        throw ErrorMessages.create("", ErrorMessages.format("Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not " + "a primary key or not compared with an '='.", new Object[] { columnName }), new Object[0]);

      }

    } else if (expression instanceof LogicalExpression)
    {
      LogicalExpression logicExp = (LogicalExpression) expression;

      if (logicExp.getOperator() != LogicalOperator.And)
        throw ErrorMessages.create("", ErrorMessages.format("Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not " + "a primary key or not compared with an '='.", new Object[] { "" }), new Object[0]);

      // Operands that are not SqlExpression are skipped without error.
      if (logicExp.getLeft() instanceof SqlExpression)
        checkKeyFilter((SqlExpression) logicExp.getLeft(), cMetadata);

      if (logicExp.getRight() instanceof SqlExpression)
        checkKeyFilter((SqlExpression) logicExp.getRight(), cMetadata);
    } else
    {
      // Any other node rejects the statement, including a null filter, so an update without a
      // where clause fails.
      throw ErrorMessages.create("", ErrorMessages.format("Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not " + "a primary key or not compared with an '='.", new Object[] { "" }), new Object[0]);
    }
  }
}
