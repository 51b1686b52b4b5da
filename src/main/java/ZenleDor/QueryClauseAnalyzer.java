/*
 * Sorts the parts of a parsed select query into clause types, such as WHERE, join, grouping, order
 * by, limit and offset. From them it decides which operations may be translated and with which
 * translator. init fills the type-to-items map from a ClauseInput, either reused when already
 * cached or built fresh, then records the lowest type present as level. The can* methods compare
 * requested types against level through checkAccess. translate tries translators in a fixed order
 * and returns the first result.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class QueryClauseAnalyzer
{
  /**
   * Lowest clause type found so far by ClauseType's own ordering; starts at Full and is only ever
   * lowered by updateLevel.
   */
  private ClauseType level = ClauseType.Full;
  private Hashtable<ClauseType, List<Object>> clauses = new Hashtable<>();
  private SelectQuery statement;
  private ResultMode mode;
  /**
   * True when init received an existing clause map, which changes how limits, ordering and
   * translation are decided.
   */
  private boolean cached;
  private Hashtable parameters;
  private MergeContext queryBuilder;
  private QueryConfig context;
  private MetadataSource resolver;

  public QueryClauseAnalyzer(SelectQuery p_stmt, MetadataSource p_resolver, QueryConfig p_ctx)
  {
    this.mode = ResultMode.None;
    this.statement = p_stmt;
    this.queryBuilder = new MergeContext(p_resolver);
    this.context = p_ctx;
    this.resolver = p_resolver;
  }

  /**
   * Order matters: markers and input fields are classified first, cached select and having items
   * are re-checked next, and select-list items are added last. updateLevel runs only after every
   * key is in the map.
   */
  void init(ClauseInput p_cache, boolean p_addWhere) throws Exception
  {
    this.clauses = p_cache.getClauseMap();
    List fields = p_cache.getFields();
    this.mode = p_cache.getMode();
    this.parameters = p_cache.getParameters();
    this.cached = (this.clauses != null);
    if (!this.cached){
      this.clauses = new Hashtable();
      // A fresh map in mode None, or Partial without fields, forces a WHERE marker. Any other
      // fresh map gets an empty Offset list: the key alone counts for updateLevel, and checkAccess
      // treats it as present but empty.
      if ((this.mode == ResultMode.None) || ((this.mode == ResultMode.Partial) && (fields == null)))
      {
        p_addWhere = true;
      } else {
        this.clauses.put(ClauseType.Offset, new ArrayList());
    }
   }

    // At most one WHERE marker is added, and none if a cached map already has that key.
    if ((p_addWhere) && (!this.clauses.containsKey(ClauseType.Where)))
    {
      List l = new ArrayList();
      l.add(ClauseMarkers.where);
      this.clauses.put(ClauseType.Where, l);
    }
     classifyAll(fields);
    
    //if statement is already cached
    if (this.cached)
    {
      reclassify(ClauseType.SelectListItem);
      reclassify(ClauseType.Having);
    }
    classifySelectItems(this.statement.getSelectList());
    updateLevel();
  }

  private void classifyAll(List p_input)
  {
    if (p_input == null) {
      return;
    }
    for (Object field : p_input)
    {
      ClauseType type = classifyClause(field);
      addClause(field, type);
    }
  }

  /**
   * Select items that are ParseNodes go under NoTableSelectListItem. The SelectListItem list is
   * replaced by its non-ParseNode members only when at least one remains, so an all-ParseNode list
   * stays as it was.
   */
  private void classifySelectItems(ArgumentList<InputField> p_items)
  {
    for (InputField item : p_items) {
      if ((item instanceof ParseNode)) {
        addClause(item, ClauseType.NoTableSelectListItem);
      }
    }
    List notFiltered = this.clauses.get(ClauseType.SelectListItem);
    if (notFiltered != null) {
      List filtered = new ArrayList();
      for (Object field : notFiltered) {
        if (!(field instanceof ParseNode)) {
          filtered.add(field);
        }
      }
      if (filtered.size() > 0) {
        this.clauses.put(ClauseType.SelectListItem, filtered);
      }
    }
  }

  /**
   * Creates the list the first time a type is seen; duplicates are kept.
   */
  protected void addClause(Object p_clause, ClauseType p_type)
  {
    List items = getClauses(p_type);
    if (items == null) {
      items = new ArrayList();
      this.clauses.put(p_type, items);
    }
    items.add(p_clause);
  }

  /**
   * Takes the smallest key by compareTo, so the empty Offset list from init still counts.
   */
  private void updateLevel()
  {

    ClauseType minType = ClauseType.Full;
    for (ClauseType type : this.clauses.keySet())
    {
      if (minType.compareTo(type) <= 0) {
        continue;
      }
      minType = type; 
    }

    if (this.level.compareTo(minType) > 0)
    {
      this.level = minType;
    }
  }

  /**
   * The first matching rule wins, so an expression found in WHERE is classified as Where even if
   * it also appears in the select list. Markers and WHERE are checked first, then HAVING. Items
   * other than ItemExpression, EmptyClause and SubSelectExpression then try joins, select list,
   * order by, limit, offset and group by. Those three types are always classified as SubSelect.
   */
  ClauseType classifyClause(Object p_clause)
  {

    if (p_clause == ClauseMarkers.where) {
      return ClauseType.Where;
    }
    if (p_clause == ClauseMarkers.grouping) {
      return ClauseType.Grouping;
    }

    if (nestingOf(this.statement.getWhere(), p_clause) != QueryClauseAnalyzer.NestingLevel.NotNested) {
      return ClauseType.Where;
    }

    if ((this.statement instanceof ExtendedSelectQuery))
    {
      QueryClauseAnalyzer.NestingLevel level = nestingOf(((ExtendedSelectQuery) this.statement).getHaving(), p_clause);
      if (level != QueryClauseAnalyzer.NestingLevel.NotNested) {
        // A plain occurrence in HAVING is Having; one inside an aggregate call counts as Grouping.
        return level == QueryClauseAnalyzer.NestingLevel.Nested ? ClauseType.Having : ClauseType.Grouping;
      }
    }

    if ((!(p_clause instanceof ItemExpression)) && (!(p_clause instanceof EmptyClause)) && (!(p_clause instanceof SubSelectExpression)))
    {

      if ((p_clause instanceof JoinItem)) {
        return ClauseType.Join;
      }

      ColumnKey joinTable;
      // Each join condition is searched, advancing through the next join of the current join's
      // table.
      for	(JoinItem join = this.statement.getFrom().getFirstJoin(); join != null; join = joinTable
		.getNextJoin())
      {
        joinTable =join.getTable();
        if (nestingOf(join.getCondition(), p_clause) != QueryClauseAnalyzer.NestingLevel.NotNested) {
          return ClauseType.Join;
        }
      }

      if ((p_clause instanceof ExpressionMarker)) {
        return ClauseType.None;
      }

      if ((p_clause instanceof SqlNode)) {
        for (SqlNode selector : this.statement.getSelectList()) {
          QueryClauseAnalyzer.NestingLevel level = nestingOf(selector, p_clause);
          if (level != QueryClauseAnalyzer.NestingLevel.NotNested) {
            return level == QueryClauseAnalyzer.NestingLevel.Nested ? ClauseType.SelectListItem : ClauseType.Grouping; 
          }
        }
      }

      if ((p_clause instanceof SelectItem)) {
        return ClauseType.OrderBy; 
      }

      if ((this.statement instanceof ExtendedSelectQuery))
      {
        // Limit and offset match by object identity only.
        if (((ExtendedSelectQuery)this.statement).limit == p_clause) {
          return ClauseType.Limit;
        }
        if (((ExtendedSelectQuery)this.statement).getOffset() == p_clause) {
          return ClauseType.Offset;
        }

        QueryClauseAnalyzer.NestingLevel level = findNesting(((ExtendedSelectQuery)this.statement).getOrderBy(), p_clause);
        if (level != QueryClauseAnalyzer.NestingLevel.NotNested) {
          return level == QueryClauseAnalyzer.NestingLevel.Nested ? ClauseType.OrderBy : ClauseType.Grouping;
        }

        ArgumentList groups = ((ExtendedSelectQuery)this.statement).getGroupBy();
         if (groups != null) {
        	 
        	 for ( SqlNode group : (ArgumentList<SqlNode>)groups) {
	          	if (nestingOf(group, p_clause) != QueryClauseAnalyzer.NestingLevel.NotNested) {
	              return ClauseType.Grouping;
	            }
        	 }
        }

      }

      if ((this.statement instanceof UnionStatement))
      {
        if (((UnionStatement)this.statement).limit == p_clause) {
          return ClauseType.Limit;
        }
        if (((UnionStatement)this.statement).getOffset() == p_clause) {
          return ClauseType.Offset;
        }

        QueryClauseAnalyzer.NestingLevel level = findNesting(((UnionStatement)this.statement).getOrderBy(), p_clause);
        if (level != QueryClauseAnalyzer.NestingLevel.NotNested) {
          return level == QueryClauseAnalyzer.NestingLevel.Nested ? ClauseType.OrderBy : ClauseType.Grouping;
        }
      }

      return ClauseType.None;
    }

    return ClauseType.SubSelect;
  }

  /**
   * Re-runs classification and adds an item under its new type only when that type ranks below
   * p_type.
   */
  private void reclassify(ClauseType p_type)
  {
    List items = this.clauses.get(p_type);
    if (items == null) {
      return;
    }
    for (Object field : items)
    {
      ClauseType type = classifyClause(field);
      if (p_type.compareTo(type) > 0) {
        addClause(field, type);
      }
    }
  }

  private QueryClauseAnalyzer.NestingLevel findNesting(ArgumentList<SelectItem> p_items, Object p_field)
  {
    if (p_items != null) {
      for (SelectItem sel : p_items) {
        QueryClauseAnalyzer.NestingLevel level = nestingOf(sel.getExpression(), p_field);
        if (level != QueryClauseAnalyzer.NestingLevel.NotNested) {
          return level;
        }
      }
    }
    return QueryClauseAnalyzer.NestingLevel.NotNested;
  }

  private TranslationResult build(ClauseBuilder p_tr, ParameterSet p_provider)
    throws Exception
  {
    return p_tr.build(p_provider);
  }

  private void release(TranslationResult p_result)
  {
  }

  /**
   * A level ranked above the type gives Allowed, and a level below gives Forbidden. An equal level
   * gives AllowedPartially only for a non-empty list that is not Limit or Offset. Example: level
   * Where with the marker in its list gives AllowedPartially, so canWhere is true but canOffset is
   * not.
   */
  private QueryClauseAnalyzer.AccessLevel checkAccess(ClauseType p_type)
  {
    if (this.level.compareTo(p_type) == 0) {
      List clauses = getClauses(p_type);
      if (clauses == null) {
        return QueryClauseAnalyzer.AccessLevel.Forbidden;
      }
      if ((clauses.size() > 0) && (p_type != ClauseType.Limit) && (p_type != ClauseType.Offset)) {
        return QueryClauseAnalyzer.AccessLevel.AllowedPartially;
      }
      return QueryClauseAnalyzer.AccessLevel.Forbidden;
    }

    return this.level.compareTo(p_type) > 0 ? AccessLevel.Allowed : QueryClauseAnalyzer.AccessLevel.Forbidden;
  }

  /**
   * Finds p_field by identity, searching left before right. A hit inside an aggregate call's
   * arguments becomes Aggregated, and the aggregate call itself is Aggregated. Example: field x in
   * UPPER(x) gives Nested, in COUNT(x) gives Aggregated. Node kinds other than those listed are
   * not searched and give NotNested.
   */
  public static QueryClauseAnalyzer.NestingLevel nestingOf(SqlNode p_cur, Object p_field)
  {
    if (p_cur == null) {
      return NestingLevel.NotNested;
    }
    if (p_field == p_cur)
    {
      boolean isAggr = ((p_cur instanceof FunctionCall)) && (AggregateExpression.isAggregate(((FunctionCall)p_cur).getName()));
      return isAggr ? QueryClauseAnalyzer.NestingLevel.Aggregated : QueryClauseAnalyzer.NestingLevel.Nested;
    }

    QueryClauseAnalyzer.NestingLevel level;
    if ((p_cur instanceof LogicalExpression))
    {
      LogicalExpression c = (LogicalExpression)p_cur;
      level = nestingOf(c.getLeft(), p_field);
      if (level != QueryClauseAnalyzer.NestingLevel.NotNested) {
        return level;
      }
      return nestingOf(c.getRight(), p_field);
    }if ((p_cur instanceof ComparisonExpression)){
    	
      ComparisonExpression c = (ComparisonExpression)p_cur;
      level = nestingOf(c.getLeft(), p_field);
      if (level != QueryClauseAnalyzer.NestingLevel.NotNested) {
        return level;
      }
      return nestingOf(c.getRight(), p_field);
    }if ((p_cur instanceof UnaryExpression)) {
    	
      return nestingOf(((UnaryExpression)p_cur).getOperand(), p_field);
    }
    if ((p_cur instanceof FunctionCall))
    {
      FunctionCall f = (FunctionCall)p_cur;
      boolean isAggr = AggregateExpression.isAggregate(f.getName());
      for (SqlNode param : f.getArguments()) {
        level = nestingOf(param, p_field);
        if (level != QueryClauseAnalyzer.NestingLevel.NotNested){
          return isAggr ? QueryClauseAnalyzer.NestingLevel.Aggregated : level;
        }
      }
    } else if ((p_cur instanceof ExpressionMarker)) {
      ExpressionMarker em = (ExpressionMarker)p_cur;
      level = nestingOf(em.getExpression(), p_field);
      if (level != QueryClauseAnalyzer.NestingLevel.NotNested) {
        return level;
      }

      level = nestingOf(em.getExpression(), p_field);
      if (level != QueryClauseAnalyzer.NestingLevel.NotNested) {
        return level;
      }
    }

    return QueryClauseAnalyzer.NestingLevel.NotNested;
  }

  public boolean isCached()
  {
    return this.cached;
  }

  public boolean canLimit(int p_offset)
  {
    // Without a cache, a limit is added only in Partial mode with no collected limit and an offset
    // of at most 0.
    if (!this.cached) {
      List limits = getClauses(ClauseType.Limit);
      if (((limits == null) || (limits.size() == 0)) && (this.mode == ResultMode.Partial) && (p_offset <= 0)) {
        return true;
      }
      return false;
    }
    return checkAccess(ClauseType.Limit) == QueryClauseAnalyzer.AccessLevel.Allowed;
  }

  public boolean canOffset()
  {
    return checkAccess(ClauseType.Offset) == QueryClauseAnalyzer.AccessLevel.Allowed;
  }

  /**
   * After the access check, any collected order-by, grouping, having or join item blocks ordering,
   * as does mode None or forbidden WHERE access. A cached analysis then allows it. An uncached one
   * also needs an extended select with an order by and no distinct, having or group by. Its limit
   * or offset must also be among the collected clauses.
   */
  public boolean canOrderBy()
  {
    if (checkAccess(ClauseType.OrderBy) == QueryClauseAnalyzer.AccessLevel.Allowed) {
      return true;
    }

    if (this.mode == ResultMode.None) {
      return false;
    }

    if (checkAccess(ClauseType.Where) == QueryClauseAnalyzer.AccessLevel.Forbidden) {
      return false;
    }

    List orderby = getClauses(ClauseType.OrderBy);
    if ((orderby != null) && (orderby.size() > 0)) {
      return false;
    }

    List group = getClauses(ClauseType.Grouping);
    if ((group != null) && (group.size() > 0)) {
      return false;
    }

    List having = getClauses(ClauseType.Having);
    if ((having != null) && (having.size() > 0)) {
      return false;
    }

    List joins = getClauses(ClauseType.Join);
    if ((joins != null) && (joins.size() > 0)) {
      return false;
    }
    if (this.cached)
    {
      return true;
    }

    if (!(this.statement instanceof ExtendedSelectQuery)) {
      return false;
    }

    ExtendedSelectQuery p = (ExtendedSelectQuery)this.statement;

    if (p.isDistinct()) {
      return false;
    }

    if (p.getHaving() != null) {
      return false;
    }

    ArgumentList fieldlist = p.getGroupBy();
    if ((fieldlist != null) && (fieldlist.size() > 0)) {
      return false;
    }

    ArgumentList ordered = p.getOrderBy();
    if ((ordered == null) || (ordered.size() == 0)) {
      return false;
    }

    if (p.limit != null)
    {
      List limits = getClauses(ClauseType.Limit);
      if ((limits != null) && (limits.size() > 0)) {
        return true;
      }
    }

    if (p.getOffset() != null)
    {
      List offsets = getClauses(ClauseType.Offset);
      if ((offsets != null) && (offsets.size() > 0)) {
        return true;
      }
    }

    return false;
  }

  public boolean canWhere()
  {
    return checkAccess(ClauseType.Where) != QueryClauseAnalyzer.AccessLevel.Forbidden;
  }

  /**
   * Returns null, not an empty list, for a type never added.
   */
  public List<Object> getClauses(ClauseType p_clauseType)
  {
    return this.clauses.containsKey(p_clauseType) ? this.clauses.get(p_clauseType) : null;
  }

  public ResultMode getMode()
  {
    return this.mode;
  }

  public SelectQuery getStatement()
  {
    return this.statement;
  }

  public ClauseType getLevel()
  {
    return this.level;
  }

  /**
   * Column, aggregate, WHERE and join translators are tried in that order, and the first non-null
   * result wins. A derived-table source is translated as a subselect only when cached. The
   * select-item translator runs only when cached or when level is NoTableSelectListItem; otherwise
   * the result is null.
   */
  public ElementContext translate(FromItemContext p_fromItem, int p_flags, ParameterSet p_parameters, MetadataSource p_metadata) throws Exception {

    TranslationResult result = null;
    try {
      TypeInfo typeinfo = p_metadata.getTypeInfo(p_fromItem.getFromItem().getSource().getName());
																		
      result = build(new ColumnTranslator(p_fromItem, typeinfo), p_parameters);
      if (result != null) {
        return result.createContext(p_flags);
      }
      result = build(new AggregateTranslator(p_fromItem, typeinfo), p_parameters);
      if (result != null) {
        return result.createContext(p_flags);
      }
      result = build(new WhereTranslator(p_fromItem, typeinfo), p_parameters);
      if (result != null) {
        return result.createContext(p_flags);
      }
      result = build(new JoinTranslator(p_fromItem, typeinfo), p_parameters);
      if (result != null) {
        return result.createContext(p_flags);
      }
      if ((this.cached) && ((p_fromItem.getFromItem().getSource().getTable() instanceof DerivedTable)))
      {
        result = build(new SubSelectTranslator(p_fromItem, typeinfo, this), p_parameters);
        if (result != null) {
          return result.createContext(p_flags);
        }
      }
      if ((this.cached) || (this.level == ClauseType.NoTableSelectListItem)) {
        TranslatorFactory trfactory = TranslatorFactory.create(this);
        result = build(new SelectItemTranslator(trfactory, p_fromItem, typeinfo), p_parameters);
        if (result == null) {
          return null;
        }
        return result.createContext(p_flags);
      }
      return null;
    } finally {
      release(result);
    }
  }

  /**
   * Null when there is no parameter map or the key is absent.
   */
  public Object getParameter(ParamKey p_pk)
  {
    if ((this.parameters != null) && (this.parameters.containsKey(p_pk))) {
      return this.parameters.get(p_pk);
    }
    return null;
  }



  public MergeContext getQueryBuilder()
  {
    return this.queryBuilder;
  }

  public QueryConfig getContext()
  {
    return this.context;
  }

  public MetadataSource getResolver()
  {
    return this.resolver;
  }

  /**
   * NotNested means the field was not found. Nested means a plain occurrence. Aggregated means the
   * field is, or sits inside, an aggregate call.
   */
  public static enum NestingLevel
  {
    NotNested, Nested, Aggregated;
  }

  /**
   * Result of checkAccess; only canWhere accepts AllowedPartially.
   */
  public static enum AccessLevel
  {
    Forbidden, AllowedPartially, Allowed; 
  }

}
