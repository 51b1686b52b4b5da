package ZenleDor;

/**
 * A CACHE statement class.
 *
 *
 */
class CacheStatement extends StatementBase {

  /**
   * Validate the statement
   *
   * @throws Exception
   */
  @Override
  protected void validate() throws Exception {
    super.validate();
    // CACHE is rejected only when requested and the connection lacks capability 128.
    if (cacheRequested && !connection.supports(128))
      throw ErrorFactory.create("CacheTableStatement", "The provider does not allow the \"{0}\" operation.", new Object[]{"CACHE"});
  }

  /**
   * Retrieves the schema for the query
   *
   * @throws Exception if the schema cannot be retrieved
   */
  @Override
  protected void prepareSchema() throws Exception {
    // A context is created when absent, since SchemaChecker requires one.
    if (requestContext == null) {
      requestContext = new RequestContext();
    }
    final SchemaChecker schema = new SchemaChecker(connection, requestContext);
    // When the check passes, the query is replaced by its Sqlite translation before the target
    // table is resolved. resolveTable then sees the rewritten query.
    if (schema.check(query)) {
      // Re-prepare the statement with the Sqlite dialect.
      query = QueryParser.parse(DialectRegistry.get("Sqlite").translate(query.getStatement()));
    }
    targetTable = resolveTable();

    super.prepareSchema();
  }

  /**
   * Execute a cached query.
   *
   * @return the result set or updated row count
   * @throws Exception if the query could not be executed
   */
  @Override
  protected ElementContext executeCachedQuery() throws Exception {
    final Pipeline pipeline = connection.getPipeline(false);
    // The schema table is created only for queries with a target.
    if (query.getTarget() != null) {
      createSchemaOnly(pipeline, targetTable);
    }

    try {
      cacheHandle = pipeline.prepare(
          new CacheRequest(query, parameters, null, null));
      return pipeline.execute(cacheHandle, requestContext, options);
    } catch (final Exception e) {
      // The query text and the cause are both logged before the error is wrapped.
      connection.log(0, LogKeys.QUERY, "Executed query: {0}. ", query.getText());
      connection.log(0, LogKeys.CACHE_ERROR, "Cache failed: {0}.", StringUtils.getMessage(e));
      throw QueryErrors.wrap(e);
    }
  }

  /**
   * Generate schema for cached table.
   *
   * @param pipeline query pipeline
   * @param table the cached table.
   * @throws Exception
   */
  private void createSchemaOnly(final Pipeline pipeline, final ColumnKey table) throws Exception {
    // No schema statement is run when the table does not need one.
    if (!CacheSchema.needsSchema(pipeline, table)) {
      return;
    }
    final String s = "CACHE SCHEMA ONLY SELECT * FROM [" + table.getName() + "]";
    ElementContext schemaResult = null;
    // Prepare and execute.
    final StatementBase statement = new StatementCreator().createStatement(connection, 1, s);
    try {
      // Only the side effect of creating the schema matters. The statement is closed even if
      // execution throws.
      schemaResult = statement.execute((RequestContext) null);
      // we do not care about the result.
      schemaResult.close();
    } finally {
      if (schemaResult != null) {
        schemaResult.close();
      }
      if (statement != null) {
        statement.close();
      }
    }
  }
}
