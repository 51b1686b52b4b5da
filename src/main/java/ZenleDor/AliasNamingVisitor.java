/*
 * Gives generated names to unnamed function-call fields in a select list, handling a union by
 * running on its left and then its right side. Each plain query is first visited with an
 * ExceptionCollectingVisitor that shares this rule's error list, and any query that is not a
 * QueryNode is ignored.
 */
package ZenleDor;

import java.util.List;

final class AliasNamingVisitor extends ChainedRule
{
    public AliasNamingVisitor(ChainedRule chainedrule, List<Exception> list)
    {
        super(chainedrule, list);
    }

    @Override
    public void execute(SelectQuery selectquery, VisitContext visitcontext)
        throws Exception
    {
        if(!(selectquery instanceof QueryNode))
            return;
        if(selectquery instanceof UnionStatement)
        {
            execute(((UnionStatement)selectquery).getLeft(), visitcontext);
            execute(((UnionStatement)selectquery).getRight(), visitcontext);
            return;
        }
        selectquery.accept(new ExceptionCollectingVisitor(this, errors, visitcontext));
        ExtendedSelectQuery extendedselectquery = (ExtendedSelectQuery)selectquery;
        ArgumentList<InputField> argumentlist = new ArgumentList<>();
        int i = 0;
        // unnamed function calls get the generated names c1, c2, ...
        for(InputField inputfield : extendedselectquery.getFields())
        {
            if(inputfield.isNamed())
                argumentlist.add(inputfield);
            else
            if(inputfield instanceof FunctionCall)
            {
                // The counter rises only for unnamed function calls, so the fields x AS a, f(x),
                // y, g(y) give f the name c1 and g the name c2; each call keeps its owner,
                // function name and arguments.
                argumentlist.add(new FunctionCall(inputfield.getOwner(), "c" + ++i, ((FunctionCall)inputfield).getFunctionName(), ((FunctionCall)inputfield).getArguments()));
            } else
            {
                argumentlist.add(inputfield);
            }
        }
        // When nothing was renamed, the original field list stays in place.
        if(i > 0)
            extendedselectquery.setFields(argumentlist);
    }
}
