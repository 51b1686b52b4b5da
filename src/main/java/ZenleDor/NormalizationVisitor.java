package ZenleDor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Rewrites a query by inlining derived sources, both the head source and derived tables in its
 * join chain, into the outer query. Each inline is checked with checkSupported first. The query is
 * changed in place.
 */
final class NormalizationVisitor extends ChainedRule {

    public NormalizationVisitor(ChainedRule parent, List<Exception> exceptions) {
        super(parent, exceptions);
    }

    /**
     * Only QueryNode instances are rewritten. A union is not rewritten itself; each of its sides
     * is normalized on its own.
     */
    @Override
    public void execute(SelectQuery node, VisitContext context) throws Exception {

        // Only query nodes are normalized.
        if (!(node instanceof QueryNode)) {
            return;
        }

        // Handle both sides of a union recursively.
        if (node instanceof UnionStatement) {
            execute(((UnionStatement)node).getLeft(), context);
            execute(((UnionStatement)node).getRight(), context);
            return;
        }

        QueryNode query = (QueryNode)node;

        // Let the query visit itself with a visitor that collects exceptions.
        query.accept(new ExceptionCollectingVisitor(this, this.errors, context));

        // Get the source; if we have no source or if it already has a name, we return.
        ColumnKey source = query.getSource();
        if (null == source) {
            return;
        }
        if (source.getName() != null) {
            return;
        }

        // Capture the current clauses of the query.
        SelectState newState = SelectState.fromQuery((ExtendedSelectQuery)query);

        // Inline a derived source.
        if (source.isDerived()) {

            // Check for unsupported select queries and throw an error if any is encountered.
            checkSupported(query, source.getQuery());

            // Recursive inline.
            if (source.getQuery().getSource() == null)
                source.getQuery().setSource(new ColumnKey("NO_TABLE_QUERY_TABLE"));
            // The placeholder source set just above matters because rewriteSource reads
            // getSource() fields when it builds the returned key, and that would fail on a
            // source-less inner query.
            ColumnKey newSource = rewriteSource(newState, source.getQuery(), source.getAlias());

            // If the source has joins, rebuild the join chain on the new source and translate the join conditions.
            if (source.hasJoins()) {

                // Set replacement table.
                ReplacementContext replace = new ReplacementContext(new ColumnKey(source.getQuery(), source.getAlias()));

                // Build start source.
                source = TreeUtils.rebuildJoin(newSource, source.getJoinItem().getTable(), source.getJoinItem().getJoinType(), source.getJoinItem().getFlags(), source.getJoinItem().getParams(), source.getJoinItem().getCondition());

                // Loop through all join items and replace the alias for this source.
                ColumnKey current = source;
                // Each join condition in the rebuilt chain still names the old derived alias, so
                // it is rewritten against the inlined query. replaceJoinItem returns the chain,
                // which is why source is reassigned on every pass.
                while (current.hasJoins()) {
                    JoinItem joinItem = current.getJoinItem();
                    SqlExpression condition = (SqlExpression)TreeUtils.replace(joinItem.getCondition(), null, replace);
                    source = TreeUtils.replaceJoinItem(source, joinItem, new JoinItem(joinItem.getJoinType(), joinItem.getTable(), condition, joinItem.getParams(), joinItem.getFlags()));
                    current = joinItem.getTable();
                }
            }
            else
                source = newSource;
        }

        // Inline derived tables found in the join chain.
        ColumnKey parent = source;
        // parent moves to the joined table before it is examined, so the head source, which was
        // handled above, is not inlined a second time.
        while (parent.hasJoins()) {

            // Get join item and make parent table the table of this column link.
            JoinItem joinItem = parent.getJoinItem();
            parent = joinItem.getTable();

            // If not a derived table or correlated, nothing to be done.
            if (!parent.isDerived() || parent.getQuery().isCorrelated())
                continue;

            // Check for unsupported select queries. Do not throw, but record the exception only.
            try {
                // An unsupported head source aborts the whole call. An unsupported joined table is
                // only recorded and left as it is, and the rest of the chain is still processed.
                checkSupported(query, parent.getQuery());
            }
            catch (Exception e) {
                errors.add(e);
                continue;
            }

            // Recursive inline.
            ColumnKey newSource = rewriteSource(newState, parent.getQuery(), joinItem.getTable().getAlias());

            // If we have further joins, rebuild the join chain on the new source.
            if (parent.hasJoins()) {
                // Only the derived table is replaced, so any joins hanging off it are re-attached
                // to the new source.
                newSource = TreeUtils.rebuildJoin(newSource, parent.getJoinItem().getTable(), parent.getJoinItem().getJoinType(), parent.getJoinItem().getFlags(), parent.getJoinItem().getParams(), parent.getJoinItem().getCondition());
            }

            // Set replacement table.
            ReplacementContext replace = new ReplacementContext(new ColumnKey(parent.getQuery(), parent.getAlias()));

            // Build the new join item and replace it in our join sequence.
            SqlExpression condition = (SqlExpression)TreeUtils.replace(joinItem.getCondition(), null, replace);
            // The condition joining this table is translated against the old alias before the item
            // is swapped into the chain.
            source = TreeUtils.replaceJoinItem(source, joinItem, new JoinItem(joinItem.getJoinType(), newSource, condition, joinItem.getParams(), joinItem.getFlags()));
        }

        // Set source to query and set params.
        query.setSource(source);
        // newState has gathered the changes of every rewriteSource call, so writing it back here
        // applies all inlines together.
        query.setFilters(newState.filters);
        ((ExtendedSelectQuery)query).setWhereClause(newState.whereClause);
        query.setJoinCondition(newState.joinCondition);

        // Set the select items.
        query.setSelectItems(newState.selectItems);

        // Set the orderings.
        ((ExtendedSelectQuery)query).setOrderings(newState.orderings, query.getGroupBy());

        // If several inlined queries set a limit or offset, the last one written by rewriteSource
        // wins.
        query.setLimit(newState.limitExpr);
        query.setOffset(newState.offsetExpr);
    }

    /**
     * Inlines a nested query inside this one, moving all its source and join information into this query. Changes the parameters
     * of the given query accordingly and for further processing re-attaches all the parameters of the queries and where clause
     * elements as well as an appropriate select column list.
     *
     * @param newState The collected clauses of the outer query.
     * @param inlineQuery The nested query to inline into this one.
     * @param newName The new alias name of the query (needed for translation of select item fields).
     * @return A new source to use as source of this query.
     */
    private ColumnKey rewriteSource(SelectState newState, QueryNode inlineQuery, String newName) throws Exception {

        // If the filters of the inline query are aggregate, move the join condition into the where clause.
        int i;
        // When the inline query's filters hold aggregates, the outer join condition is ANDed into
        // the where clause and then cleared, so it is not merged with the inner join condition.
        if (SelectListCheck.hasAggregate(inlineQuery.getFilters())) {
            newState.whereClause = (SqlExpression)TreeUtils.andWith(newState.whereClause, newState.joinCondition);
            newState.joinCondition = null;
        }

        // Translate filters that reference the inlined alias or no table.
        int filterCount = newState.filters.size();
        // One replacement context maps references to newName onto the inlined query. It is reused
        // for the outer filters, join condition, where clause, select items and orderings.
        ReplacementContext replaceContext = new ReplacementContext(new ColumnKey(inlineQuery, newName));
        for (i = 0; i < filterCount; i++) {
            ColumnExpression expr = newState.filters.get(i);
            // Literals are skipped. Only unqualified filters, or filters whose table alias matches
            // newName ignoring case, are translated; alias "t" matches newName "T".
            if (expr instanceof LiteralExpression)
                continue;
            if (expr.getTable() == null || StringUtils.equalsIgnoreCase(expr.getTable().getAlias(), newName)) {
                ColumnExpression filter = (ColumnExpression)TreeUtils.replace(expr, null, replaceContext);
                newState.filters.set(i, filter);
            }
        }

        // The inner query's own expressions (its join condition, select items and orderings) go
        // through this visitor, while the outer ones go through replaceContext.
        ParamVisitor visitor = new TableAliasVisitor(new ColumnKey(inlineQuery, newName));

        // Build new join and where clause.
        newState.joinCondition = (SqlExpression)TreeUtils.replace(newState.joinCondition, null, replaceContext);
        // The outer condition is translated first, and then the inner condition is ANDed on.
        newState.joinCondition = (SqlExpression)TreeUtils.andWith(newState.joinCondition, TreeUtils.replace(inlineQuery.getJoinCondition(), null, visitor));
        newState.whereClause = (SqlExpression)TreeUtils.replace(newState.whereClause, null, replaceContext);
        // The inner where clause is ANDed on without translation.
        newState.whereClause = (SqlExpression)TreeUtils.andWith(newState.whereClause, ((ExtendedSelectQuery)inlineQuery).getWhereClause());

        // Translate column references in the select items.
        for (i = 0; i < newState.selectItems.size(); i++) {
            SelectItem selectItem = newState.selectItems.get(i);
            SqlNode node = selectItem.getNode();
            if (node instanceof ColumnRef) {
                ColumnExpression column = (ColumnExpression)TreeUtils.replace(node, null, replaceContext);
                // replace returns the same instance when nothing changed, so the identity test
                // keeps untouched items as they are.
                if (column != node) {
                    // If we created a replacement, re-apply the alias with a builder and then re-create the
                    // select item, so it knows the real alias.
                    if (column.hasAlias()) {
                        // The alias is applied again through the builder so the rebuilt expression
                        // carries it.
                        column = (ColumnExpression)(new ExpressionBuilder().from(column).withAlias(column.getAlias(), false).build());
                    }
                    SelectItem newItem = new SelectItem(column, selectItem.getAliasName(), selectItem.getSortOrder(), selectItem.getNullOrder());
                    newState.selectItems.set(i, newItem);
                }
            }
        }

        // Append the inlined query's select items, translating their references.
        for (i = 0; i < inlineQuery.getSelectItems().size(); i++) {
            // Inner select items are appended after the outer ones, so the outer items keep their
            // positions.
            SelectItem selectItem = (SelectItem)inlineQuery.getSelectItems().get(i);
            SqlNode node = TreeUtils.replace(selectItem.getNode(), null, visitor);
            if (node != selectItem.getNode())
                selectItem = new SelectItem(node, selectItem.getAliasName(), selectItem.getSortOrder(), selectItem.getNullOrder());
            newState.selectItems.add(selectItem);
        }

        // Replace table references in combined order by clause.
        for (i = 0; i < newState.orderings.size(); i++) {
            SqlNode orderItem = newState.orderings.get(i);
            SqlNode expr = TreeUtils.replace(orderItem, null, replaceContext);
            if (expr != orderItem) {
                if (expr instanceof ColumnExpression && ((ColumnExpression)expr).hasAlias())
                    newState.orderings.set(i, (new ExpressionBuilder().from(expr).withAlias(((ColumnExpression)expr).getAlias(), false)).build());
                else
                    newState.orderings.set(i, expr);
            }
        }

        // Append the inlined query's orderings.
        for (SqlNode orderNode : inlineQuery.getOrderings())
            newState.orderings.add(TreeUtils.replace(orderNode, null, visitor));

        // Now push real limit and offset clauses up
        if (inlineQuery.limit != null)
            newState.limitExpr = inlineQuery.limit;
        // A limit or offset on the inner query overwrites the outer one. checkSupported lets only
        // one side have them.
        if (inlineQuery.getOffset() != null)
            newState.offsetExpr = inlineQuery.getOffset();

        // Keep the inline query's source if it has join items, else rebuild it under the new alias.
        if (inlineQuery.getJoinItems().size() > 0)
            return inlineQuery.getSource();
        else return new ColumnKey(inlineQuery.getSource().getDatabase(), inlineQuery.getSource().getOwner(), inlineQuery.getSource().getTableName(),
                newName, null, inlineQuery.getSource().getLocation(), inlineQuery.getSource().getQuery(), inlineQuery.getSource().getFlags(),
                inlineQuery.getSource().getSchema(), inlineQuery.getSource().getName());
    }

    /**
     * Throws if the inner query cannot be merged into the outer query.
     *
     * @param outerQuery The query that contains the inner query.
     * @param inlineQuery The query to inline.
     */
    private static void checkSupported(QueryNode outerQuery, QueryNode inlineQuery) throws Exception {

        boolean isExtended = (inlineQuery instanceof ExtendedSelectQuery);
        boolean noJoinCond = (outerQuery.getJoinCondition() == null || outerQuery.getJoinCondition() instanceof EmptyClause);
        boolean noJoins = (0 == inlineQuery.getJoinItems().size());
        boolean sourceNoJoins = (!outerQuery.getSource().hasJoins());
        boolean simpleSource = (noJoins || sourceNoJoins);
        boolean outerNoAgg = (!SelectListCheck.hasAggregate(outerQuery.getFilters()) && 0 == outerQuery.getOrderings().size());
        boolean innerNoAgg = (!SelectListCheck.hasAggregate(inlineQuery.getFilters()) && 0 == inlineQuery.getOrderings().size());
        boolean noSubSelect = (!containsSubSelect(inlineQuery.getFilters()));
        // This is true when the inline query is not derived, or when it is derived, uncorrelated
        // and has exactly one filter. A derived, uncorrelated query with 2 filters gives false.
        boolean noDerived = !(inlineQuery.isDerived() && (!inlineQuery.isDerived() || inlineQuery.isCorrelated() || inlineQuery.getFilters().size() != 1));
        // && binds tighter than ||, so this is true unless both the outer and the inner query have
        // a limit or offset.
        boolean noLimit = (outerQuery.limit == null && outerQuery.getOffset() == null || inlineQuery.getOffset() == null && inlineQuery.limit == null);
        boolean distinct = inlineQuery.isDistinct();
        // An inline query without a source is allowed only when the outer source has no joins, the
        // outer query has no aggregates or orderings, and there is no outer join condition.
        boolean sourceError = (inlineQuery.getSource() == null && (!sourceNoJoins || !outerNoAgg || !noJoinCond));
        boolean noColumns = (outerQuery.getSelectItems() == null || outerQuery.getSelectItems().size() == 0 || inlineQuery.getSelectItems() == null || inlineQuery.getSelectItems().size() == 0);
        boolean justOneFrom = true;
        if (inlineQuery instanceof ExtendedSelectQuery) {
          justOneFrom = (((ExtendedSelectQuery)inlineQuery).getFromItems().size() <= 1);
        }

        // Decide whether the joins can be merged, depending on aggregates in the outer and inner query.
        boolean joinOkay = false;
        // Both sides free of aggregates and orderings: allowed. Only the outer side free: the
        // outer source needs no joins and no join condition. Only the inner side free: allowed.
        // Both aggregate: not allowed.
        if (outerNoAgg && innerNoAgg)
            joinOkay = true;
        else if (outerNoAgg) {
            if (sourceNoJoins && noJoinCond)
                joinOkay = true;
        }
        else if (innerNoAgg)
            joinOkay = true;

        boolean normalizeOkay = (!(inlineQuery instanceof UnionStatement) && canNormalize(outerQuery, inlineQuery, outerNoAgg) && isExtended && simpleSource && joinOkay
                && !sourceError && noLimit && justOneFrom && !distinct && noDerived && noSubSelect && noColumns);
        // If any condition fails, the error carries the outer query's text.
        if (!normalizeOkay)
            throw ErrorFactory.create("Normalization No Support Exception", "Normalization is not supported for the SQL statement '{0}'.", new Object[] { outerQuery.toString() });
    }

    /**
     * Returns false when an inner filter is an AggregateExpression, when the inner filters
     * reference each other's aliases while the outer query has orderings, when an inner limit or
     * offset meets a correlated or aggregating outer query, or when the outer query has join items
     * and the inner query has a join condition or where clause.
     */
    private static boolean canNormalize(QueryNode outerQuery, QueryNode inlineQuery, boolean outerNoAgg) {

        // Determine if we need to keep the inner aggregate query.
        boolean aggregateCondition = false;
        Iterator filters = ((ExtendedSelectQuery)inlineQuery).getFilters().iterator();
        while (filters.hasNext()) {
            ColumnExpression expr = (ColumnExpression)filters.next();
            if (expr instanceof AggregateExpression) {
                aggregateCondition = true;
                break;
            }
        }

        boolean innerAliasRefInOrderBy = false;
        ExtendedSelectQuery extInnerQuery = (ExtendedSelectQuery)inlineQuery;
        if (referencesAnyAlias(extInnerQuery.getFilters()) && outerQuery.getOrderings().size() > 0)
            innerAliasRefInOrderBy = true;

        // We check if the inner query has a limit clause, and if the outer query is correlated. In such cases we cannot normalize correctly.
        boolean innerLimit = (extInnerQuery.limit != null || extInnerQuery.getOffset() != null);
        // An inner limit or offset blocks normalization only when the outer query is correlated or
        // has aggregates or orderings.
        if (!innerLimit || (!outerQuery.isCorrelated() && outerNoAgg)) {
            innerLimit = false;
        }

        // Either the outer query has no join items or the inner query has no join condition and no where clause.
        boolean outerJoinCondition = false;
        if (outerQuery.getJoinItems().size() == 0
                || (extInnerQuery.getJoinCondition() == null && extInnerQuery.getWhereClause() == null)) {
            outerJoinCondition = true;
        }

        return ((outerJoinCondition && !innerLimit && !aggregateCondition && !innerAliasRefInOrderBy));
    }

    /**
     * Only top-level filter entries are inspected, and a sub-select expression counts only when
     * its sub-select is non-null.
     */
    private static boolean containsSubSelect(SqlList<ColumnExpression> filters) {
        Iterator iterator = filters.iterator();
        while (iterator.hasNext()) {
            ColumnExpression field = (ColumnExpression)iterator.next();
            if ((field instanceof SubSelectExpression) && ((SubSelectExpression)field).getSubSelect() != null)
                return true;
        }
        return false;
    }

    /**
     * The first pass collects the aliases of all filters. The second checks whether any filter
     * refers to one of them.
     */
    private static boolean referencesAnyAlias(SqlList<ColumnExpression> filters) {
        ArrayList<String> aliases = new ArrayList<String>();
        Iterator filterList = filters.iterator();
        while (filterList.hasNext()) {
            ColumnExpression field = (ColumnExpression)filterList.next();
            if (field.hasAlias())
                aliases.add(field.getAlias());
        }
        filterList = filters.iterator();
        while (filterList.hasNext()) {
            ColumnExpression field = (ColumnExpression)filterList.next();
            if (referencesAlias(aliases, field))
                return true;
        }
        return false;
    }

    /**
     * Recurses through sub-select arguments and both sides of binary and compare expressions. Any
     * other node kind counts as no reference.
     */
    private static boolean referencesAlias(ArrayList<String> aliases, SqlNode field) {
        if (field instanceof SubSelectExpression) {
            SqlList<SqlNode> args = ((SubSelectExpression)field).getArguments();
            Iterator i = args.iterator();
            while (i.hasNext()) {
                SqlNode expr = (SqlNode)i.next();
                if (referencesAlias(aliases, expr))
                    return true;
            }
        }
        else if (field instanceof BinaryExpression) {
            if (referencesAlias(aliases, ((BinaryExpression)field).getLeft()))
                return true;
            if (referencesAlias(aliases, ((BinaryExpression)field).getRight()))
                return true;
        }
        else if (field instanceof CompareExpression) {
            if (referencesAlias(aliases, ((CompareExpression)field).getLeft()))
                return true;
            if (referencesAlias(aliases, ((CompareExpression)field).getRight()))
                return true;
        }
        else if (field instanceof ColumnRef) {
            ColumnRef column = (ColumnRef)field;
            // A column under its own name as alias (Id AS Id) names no other filter.
            if (StringUtils.equalsIgnoreCase(column.getName(), column.getAlias()))
                return false;
            Iterator i = aliases.iterator();
            while (i.hasNext()) {
                String alias = (String)i.next();
                if (StringUtils.equalsIgnoreCase(alias, column.getName()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Holds the clause values read from the outer query. rewriteSource mutates it and execute
     * writes it back.
     */
    static class SelectState {

        public SqlList<ColumnExpression> filters;
        public SqlExpression joinCondition;
        public SqlExpression whereClause;
        public SqlList<SqlNode> orderings;
        public SqlList<SelectItem> selectItems;
        public SqlNode limitExpr;
        public SqlNode offsetExpr;

        public static SelectState fromQuery(ExtendedSelectQuery outerQuery) {
            SelectState outerState = new SelectState();
            outerState.filters = outerQuery.getFilters();
            outerState.orderings = outerQuery.getOrderings();
            outerState.selectItems = outerQuery.getSelectItems();
            outerState.joinCondition = outerQuery.getJoinCondition();
            outerState.whereClause = outerQuery.getWhereClause();
            outerState.limitExpr = outerQuery.limit;
            outerState.offsetExpr = outerQuery.getOffset();
            return outerState;
        }
    }
}
