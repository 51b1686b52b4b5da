/*
 * Runs one SQL statement as a Marketo SOAP call. execute loads the table's column metadata, copies
 * column API names and XML paths into the request parameters, then picks a reader by the
 * SOAPOperation parameter and adds a where clause, batch size or write attributes. The executor
 * calls onRowReceived for each result row. That method counts rows against any LIMIT, adds a
 * resume marker, and either emits the row for a SELECT or collects it for a write. offset and
 * batchLimit are shared between execute and that callback.
 */
package ZenleDor;

public class MarketoSoapCommand extends BaseOperation implements AdoStatement, AdoCommand {
  /**
   * Metadata of the queried table, loaded in execute and read by every helper below.
   */
  private AttributeMetadata columns;
  
  protected String soapOperation;
  
  protected String requestAttrName = "";
  
  protected String requestAttrValue = "";
  
  /**
   * Set to the statement's LIMIT only when the builder supports limits and the limit is positive;
   * -1 means no limit.
   */
  protected int batchLimit = -1;
  
  /**
   * Rows counted so far, including any carried over from a resume marker.
   */
  protected int offset = 0;
  
  @Override
  public String getSource() { return null; }
  
  @Override
  public void execute(AdoRequest req) throws MarketoException {
    initialize(req);
    // Resume paging from a "rows@next" marker of the form offset|page token
    if (!StringUtil.isNullOrEmpty(params.get("rows@next"))) {
      // Example: a marker of 40|abc sets offset to 40 and passes abc on as the Offset parameter.
      String[] s = StringUtil.split(params.get("rows@next"), "|");
      this.offset = StringUtil.toInt(s[0], 0);
      params.put("Offset", s[1]);
    } 
    SelectQuery query = statement.getQuery();
    ColumnKey table = query.getTable();
    if (query.hasJoins())
      throw new MarketoException("MarketoADO", "JOINs are only supported when SupportEnhancedSql is True."); 
    ColumnInfo[] columnInfos = ConnectionUtil.getColumns((DataConnection)connection, table.getCatalog(), table.getSchema(), table.getTableName());
    this.columns = new AttributeMetadata(columnInfos);
    addColumnParams(params);
    this.soapOperation = StringUtil.ifNull(params.get("SOAPOperation"), "");
    // Operation names are compared exactly. A name matching no branch, including the empty
    // default, sends no request.
    if (this.soapOperation.equals("GetMultipleLeads")) {
      // With GetLeadIdsForRest true, no where clause is built and only the Id attribute is
      // requested.
      boolean leadsOnly = StringUtil.toBoolean(params.get("GetLeadIdsForRest"), false);
      if (!leadsOnly)
        params.put("soapwhere", queryBuilder.buildWhere(statement.getSelect(), parameters, this.columns)); 
      if (queryBuilder.supportsLimit() && statement.getSelect().getLimit() > 0) {
        this.batchLimit = statement.getSelect().getLimit();
        // Only the missing rows are requested: a LIMIT of 100 with offset 40 asks for 60. Once the
        // offset reaches the limit, no batch size is set.
        if (this.batchLimit - this.offset > 0)
          params.put("batchsize", StringUtil.valueOf(this.batchLimit - this.offset)); 
      } 
      if (leadsOnly) {
        params.put("soapincludeattributes", "Id");
      } else {
        String colList = queryBuilder.buildColumnList(statement.getSelect(), this.columns);
        if (!StringUtil.isNullOrEmpty(params.get("__httptestfile")))
          colList = MarketoRestClient.joinSorted(colList, ";"); 
        params.put("soapincludeattributes", colList);
      } 
      this.executor.execute(new MarketoLeadsOperation(), params, this);
    } else if (this.soapOperation.equals("SyncMultipleLeads")) {
      // Inserts and updates take the same request path and differ only in where the column
      // arguments come from.
      if (statement.getActionType() == ActionType.INSERT) {
        addRequestAttributes(params, statement.getInsert().getArguments());
      } else {
        addRequestAttributes(params, statement.getUpdate().getArguments());
      } 
      this.executor.execute(new MarketoLeadsOperation(), params, this);
      // Write operations call completeUpdate after the executor returns, while reads leave their
      // rows to onRowReceived.
      completeUpdate();
    } else if (this.soapOperation.equals("GetMObjects")) {
      params.put("soapwhere", queryBuilder.buildWhere(statement.getSelect(), parameters, this.columns));
      if (queryBuilder.supportsLimit() && statement.getSelect().getLimit() > 0)
        this.batchLimit = statement.getSelect().getLimit(); 
      this.executor.execute(new MarketoMObjectsReader(), params, this);
    } else if (this.soapOperation.equals("SyncMObjects")) {
      if (statement.getActionType() == ActionType.INSERT) {
        addRequestAttributes(params, statement.getInsert().getArguments());
      } else {
        addRequestAttributes(params, statement.getUpdate().getArguments());
      } 
      this.executor.execute(new MarketoMObjectsReader(), params, this);
      completeUpdate();
    } else if (this.soapOperation.equals("GetTags")) {
      params.put("soapwhere", queryBuilder.buildWhere(statement.getSelect(), parameters, this.columns));
      if (queryBuilder.supportsLimit() && statement.getSelect().getLimit() > 0)
        this.batchLimit = statement.getSelect().getLimit(); 
      this.executor.execute(new MarketoTagsReader(), params, this);
    } else if (this.soapOperation.equals("GetChannels")) {
      params.put("soapwhere", queryBuilder.buildWhere(statement.getSelect(), parameters, this.columns));
      if (queryBuilder.supportsLimit() && statement.getSelect().getLimit() > 0)
        this.batchLimit = statement.getSelect().getLimit(); 
      this.executor.execute(new MarketoOpsChannelsQuery(), params, this);
    } else if (this.soapOperation.equals("GetLeadChanges")) {
      params.put("soapwhere", queryBuilder.buildWhere(statement.getSelect(), parameters, this.columns));
      if (queryBuilder.supportsLimit() && statement.getSelect().getLimit() > 0) {
        this.batchLimit = statement.getSelect().getLimit();
        if (this.batchLimit - this.offset > 0)
          params.put("batchsize", StringUtil.valueOf(this.batchLimit - this.offset)); 
      } 
      this.executor.execute(new MarketoActivitiesOp(), params, this);
    } else if (this.soapOperation.equals("GetCampaignsForSource")) {
      params.put("soapwhere", queryBuilder.buildWhere(statement.getSelect(), parameters, this.columns));
      if (queryBuilder.supportsLimit() && statement.getSelect().getLimit() > 0)
        this.batchLimit = statement.getSelect().getLimit(); 
      this.executor.execute(new MarketoCampaignOperation(), params, this);
    } else if (this.soapOperation.equals("RequestCampaign")) {
      // RequestCampaign takes its where clause from the EXEC statement rather than from a select.
      params.put("soapwhere", queryBuilder.buildWhere(statement.getExecQuery(), parameters, this.columns));
      this.executor.execute(new MarketoCampaignOperation(), params, this);
      completeUpdate();
    } 
  }
  
  /**
   * A column with an API name adds a colAPIName#/colName# pair and skips its XPath. Otherwise a
   * column with an XPath adds an XMLResponsePath#/XMLResponseAttrName# pair. Columns with neither
   * add nothing.
   */
  private void addColumnParams(RequestParams q) throws MarketoException {
    for (int i = 0; i < this.columns.getCount(); i++) {
      if (!StringUtil.isNullOrEmpty(this.columns.getProperty(i, "other:apiname"))) {
        q.put("colAPIName#", this.columns.getProperty(i, "other:apiname"));
        q.put("colName#", this.columns.getName(i));
        continue;
      } 
      if (!StringUtil.isNullOrEmpty(this.columns.getProperty(i, "other:xpath"))) {
        q.put("XMLResponsePath#", this.columns.getProperty(i, "other:xpath"));
        q.put("XMLResponseAttrName#", this.columns.getName(i));
      } 
    } 
  }
  
  /**
   * Returns the first key column's name, or an empty string when no column is a key.
   */
  private String findKeyColumn() throws MarketoException {
    for (int i = 0; i < this.columns.getCount(); i++) {
      if (this.columns.isKey(i))
        return this.columns.getName(i); 
    } 
    return "";
  }
  
  private void addRequestAttributes(RequestParams q, ArgumentList<InputField> args) throws MarketoException {
    // The key column's value in the request parameters identifies the record. When neither the key
    // nor Email yields a value, no identifying pair is added.
    this.requestAttrName = findKeyColumn();
    this.requestAttrValue = StringUtil.ifNull(q.get(this.requestAttrName), "");
    // Without the key, a lead is found by its Email.
    if (this.requestAttrValue.length() == 0 && this.columns.contains("Email"))
      this.requestAttrValue = StringUtil.ifNull(q.get(this.requestAttrName = "Email"), "");
    if (this.requestAttrValue.length() > 0) {
      q.put("xmlRequestAttrName#", this.requestAttrName);
      q.put("xmlRequestAttrValue#", this.requestAttrValue);
    } 
    for (int i = 0; i < args.size(); i++) {
      InputField field = args.get(i);
      String name = field.getName();
      int num = 0;
      // A name such as Phone#2 splits into the column Phone and index 2. A name without #, or with
      // a non-numeric suffix, gets index 0 and is sent unnumbered.
      int hash = name.indexOf("#");
      if (hash >= 0) {
        num = StringUtil.toInt(name.substring(hash + 1), 0);
        name = name.substring(0, hash);
      } 
      // Arguments naming unknown or read-only columns are skipped without error.
      if (this.columns.contains(name)) {
        int col = this.columns.indexOf(name);
        int type = this.columns.getType(col);
        if (!this.columns.isReadOnly(col)) {
          String value = null;
          try {
            if (field.isExpression()) {
              value = ((ColumnValue)field).getExpression().evaluate().getString(null);
            } else {
              Value val = field.getValue();
              if (val.getType() == ValueType.NULL) {
                value = null;
              } else {
                value = val.getString(null);
              } 
            } 
          } catch (Exception e) {
            // Any evaluation failure is rethrown as a MarketoException carrying the original
            // message.
            throw new MarketoException("", ExceptionUtils.getMessage(e));
          } 
          // When findParameter returns a parameter for this value, the parameter's text is used,
          // or null when that parameter holds no value.
          FieldValue fv = ConnectionUtil.findParameter(this.parameters, value);
          if (fv != null) {
            if (fv.getValue() != null) {
              value = fv.getText();
            } else {
              value = null;
            } 
          } 
          if (num > 0) {
            q.put("xmlRequestAttrName#", name + "#" + num);
          } else {
            q.put("xmlRequestAttrName#", name);
          } 
          // Boolean values are sent lowercased, with null sent as "false". Other nulls are sent as
          // empty strings.
          if (type == java.sql.Types.BOOLEAN) {
            q.put("xmlRequestAttrValue#", (value == null) ? "false" : value.toLowerCase());
          } else {
            q.put("xmlRequestAttrValue#", StringUtil.nullToEmpty(value));
          } 
        } 
      } 
    } 
  }
  
  @Override
  public void onRowReceived(RequestParams row) throws MarketoException {
    // Once the limit is reached, further rows are dropped and offset stops advancing.
    if (this.batchLimit >= 0 && this.offset >= this.batchLimit)
      return; 
    this.offset++;
    // A resume marker is added only while more rows may be wanted. With a limit of 100, row 100
    // gets none even when a next page exists.
    if (!StringUtil.isNullOrEmpty(row.get("nextpage")) && (this.offset < this.batchLimit || this.batchLimit < 0))
      row.put("rows@next", this.offset + "|" + row.get("nextpage")); 
    if (this.statement.getActionType() == ActionType.SELECT) {
      this.executor.emitRow();
    } else {
      this.results.add(row);
    } 
  }
}
