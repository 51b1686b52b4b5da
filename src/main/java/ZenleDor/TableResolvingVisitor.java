/*
 * Fills in catalog and schema for table references in a query tree by looking tables up through
 * the visit context. A select resolves its main table and each joined table, recursing into both
 * sides of a union and into the inner query of a derived table; insert, update and delete resolve
 * their target and then any query they carry. Each lookup tries findTables, then
 * findFallbackTables; more than one match raises an ambiguity error, and no match leaves the
 * reference unchanged.
 */
package ZenleDor;

import java.util.List;

public class TableResolvingVisitor extends ChainedRule
{
    public TableResolvingVisitor(ChainedRule chainedrule, List<Exception> list)
    {
        super(chainedrule, list);
    }

    @Override
    public void execute(SelectQuery selectquery, VisitContext visitcontext)
        throws Exception
    {
        if(selectquery instanceof QueryNode)
        {
            if(selectquery instanceof UnionStatement)
            {
                execute(((UnionStatement)selectquery).getLeft(), visitcontext);
                execute(((UnionStatement)selectquery).getRight(), visitcontext);
                return;
            }
            ExtendedSelectQuery extendedselectquery = (ExtendedSelectQuery)selectquery;
            selectquery.accept(new ExceptionCollectingVisitor(this, errors, visitcontext));
            // Without a context no lookup is possible, so only the error-collecting visit runs.
            if(visitcontext == null)
                return;
            ColumnKey columnkey = extendedselectquery.getTable();
            if(columnkey == null)
                return;
            // Tables marked skipped keep their current form, joins included.
            if(columnkey.isSkipped())
                return;
            columnkey = resolveTable(columnkey, visitcontext);
            ColumnKey columnkey1;
            // the join chain continues from each resolved joined table
            for(JoinItem joinitem = columnkey.getJoin(); joinitem != null; joinitem = columnkey1.getJoin())
            {
                columnkey1 = resolveTable(joinitem.getTable(), visitcontext);
                // resolveTable returns the same object when nothing changed, so the join is
                // rebuilt only for a table that gained catalog and schema or a new inner query.
                if(columnkey1 != joinitem.getTable())
                    columnkey = TreeUtils.replaceJoin(columnkey, joinitem, new JoinItem(joinitem.getJoinType(), columnkey1, joinitem.getCondition(), joinitem.getColumns(), joinitem.getOptions()));
            }

            extendedselectquery.setTable(columnkey);
        } else
        if((selectquery instanceof InsertQuery) || (selectquery instanceof UpdateQuery) || (selectquery instanceof DeleteQuery))
        {
            // The target table is resolved first, then any query the statement carries is resolved
            // the same way.
            selectquery.setTable(resolveTable(selectquery.getTable(), visitcontext));
            QueryNode querynode;
            if(selectquery instanceof InsertQuery)
                querynode = ((InsertQuery)selectquery).getQuery();
            else
            if(selectquery instanceof UpdateQuery)
                querynode = ((UpdateQuery)selectquery).getQuery();
            else
                querynode = ((DeleteQuery)selectquery).getQuery();
            if(querynode != null)
                execute(querynode, visitcontext);
        }
    }

    /**
     * Returns the key itself when nothing changes, otherwise a new key. A derived table is
     * resolved by wrapping its inner table in a temporary select with no fields and running
     * execute on it.
     */
    private ColumnKey resolveTable(ColumnKey columnkey, VisitContext visitcontext)
        throws Exception
    {
        if(columnkey.isDerived())
        {
            ExtendedSelectQuery extendedselectquery = new ExtendedSelectQuery(null);
            extendedselectquery.setTable(columnkey.getInnerTable());
            extendedselectquery.setFields(new ArgumentList<InputField>());
            execute(extendedselectquery, visitcontext);
            if(columnkey.getInnerTable() != extendedselectquery.getTable())
                columnkey = new ColumnKey(null, null, null, columnkey.getAlias(), columnkey.getJoin(), extendedselectquery.getTable(), columnkey.getQuery(), null);
        } else
        {
            // A key already resolved or naming both catalog and schema needs no lookup; one with
            // only a schema is still looked up.
            if(columnkey.isResolved() || (columnkey.getCatalog() != null) && (columnkey.getSchema() != null))
                return columnkey;
            TableMatch tablematch = lookupTable(columnkey, visitcontext);
            if(tablematch != null)
                columnkey = new ColumnKey(tablematch.getCatalog(), tablematch.getSchema(), columnkey.getName(), columnkey.getAlias(), columnkey.getJoin());
        }
        return columnkey;
    }

    private static TableMatch lookupTable(ColumnKey columnkey, VisitContext visitcontext)
        throws Exception
    {
        // The fallback search runs only when the first finds no table; ambiguity in either throws
        // at once.
        TableMatch tablematch = pickSingleMatch(columnkey, visitcontext.findTables(columnkey.getCatalog(), columnkey.getSchema(), columnkey.getName()));
        if(tablematch != null)
            return tablematch;
        tablematch = pickSingleMatch(columnkey, visitcontext.findFallbackTables(columnkey.getCatalog(), columnkey.getSchema(), columnkey.getName()));
        if(tablematch != null)
            return tablematch;
        else
            return null;
    }

    /**
     * Null or empty gives null, a single entry is returned, and two or more throw an error naming
     * the table's qualified name.
     */
    private static TableMatch pickSingleMatch(ColumnKey columnkey, TableMatch matches[])
        throws Exception
    {
        if((matches != null) && (matches.length > 1))
            throw ErrorFactory.create("Table Ambiguous Exception", "Table '{0}' is ambiguous.", new Object[] {
                columnkey.getQualifiedName()
            });
        if((matches != null) && (matches.length == 1))
            return matches[0];
        else
            return null;
    }
}
