/*
 * Rewrites an extended SELECT by cloning it, removing its offset, and wrapping the result in an
 * outer query built by wrap with that offset. Unless the query has a limit but no Offset clause,
 * the limit also moves to the outer query, and an inner query that passes the cache checks becomes
 * an immediate CachedQuery. isEnabled reports false.
 */
package ZenleDor;

class MqQueryRewriter extends BaseRewriter
{
    public MqQueryRewriter(QueryClauseAnalyzer analyzer)
    {
        super(analyzer);
    }
    
    /**
     * Searches depth-first: a call counts as aggregate if its own name is an aggregate or any
     * nested function argument contains one. Non-function arguments are not searched.
     */
    private static boolean containsAggregate(FunctionCall function)
    {
        if (AggregateExpression.isAggregate(function.getName()))
        {
            return true;
        }
        for (ArgumentNode argument : function.getArguments())
        {
            if (argument instanceof FunctionCall && containsAggregate((FunctionCall)argument))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true for an empty list, and false as soon as any function item contains an
     * aggregate.
     */
    private static boolean noneContainsAggregate(ArgumentList<InputField> items)
    {
        for (InputField item : items)
        {
            if (item instanceof FunctionCall && containsAggregate((FunctionCall)item))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled()
    {
        return false;
    }
    
    @Override
    protected QueryNode rewrite(QueryClauseAnalyzer analyzer, ParameterRegistry parameters) throws Exception
    {
        SelectQuery statement = analyzer.getStatement();
        if (!(statement instanceof ExtendedSelectQuery))
        {
            // Only ExtendedSelectQuery statements are rewritten; for any other statement this
            // returns null.
            return null;
        }
        ExtendedSelectQuery query = (ExtendedSelectQuery)analyzer.getStatement().clone();
        ArgumentNode limit = query.limit;
        ArgumentNode offset = query.getOffset();
        // True only when a limit exists and the analyzer found no Offset clause; in that case the
        // limit stays on the inner query.
        boolean limitWithoutOffset = limit != null && analyzer.getClauses(ClauseType.Offset) == null;
        // The offset is always removed from the inner query and applied by the wrapper instead.
        query.setOffset(null);
        if (!limitWithoutOffset)
        {
            // The limit is lifted off the inner query here and put back on the wrapper after
            // wrapping.
            query.setLimit(null);
            Object entry = analyzer.classifyClause(statement.getAlias());
            // Caching needs a cacheable alias entry, a query that is not simple, and no limit,
            // grouping, ordering, HAVING, lock clause or aggregate select item.
            boolean canCache = entry instanceof CacheEntry && ((CacheEntry)entry).isCacheable() && 
                (!query.isSimple() && limit == null && 
                (query.getGroupBy() == null || query.getGroupBy().size() == 0) && 
                (query.getOrderBy() == null || query.getOrderBy().size() == 0) && 
                query.getHaving() == null && query.getLockClause() == null && 
                noneContainsAggregate(query.getSelectItems()));
            if (canCache)
            {
                query = new CachedQuery(query, true, CachedQuery.Mode.Immediate);
                if (offset != null)
                    parameters.register(query.getAlias(), (ArgumentNode)offset.clone());
            }
        }
        ExtendedSelectQuery wrapped = wrap(query, createAlias("mq1234567890"), offset);
        if (!limitWithoutOffset)
        {
            wrapped.setLimit(limit);
        }
        return wrapped;
    }
}
