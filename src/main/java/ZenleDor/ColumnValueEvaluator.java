/*
 * Rewrites an expression tree before execution, replacing nodes whose value can be fixed in
 * advance with constants. Function calls, aggregates and parameters go through resolveValue, which
 * uses a resolver from the database's factory and accepts only deterministic results. In the
 * select list, a subquery wrapped in an EmptyClause is run once and becomes true or false
 * depending on whether it returns a row. Anything not replaced falls back to the
 * ExpressionTransformer behaviour, and a single lazily created evaluation context is shared by
 * every evaluation.
 */
package ZenleDor;

public class ColumnValueEvaluator extends ExpressionTransformer {
	private final Database database;
	private ExecutionContext evaluationContext;
	private ResolverFactory resolverFactory;
	
	public ColumnValueEvaluator(Database database) {
		this.database = database;
		this.resolverFactory = database.getResolverFactory();
	}
	
	protected ArgumentNode transformNode(ArgumentNode node) throws Exception {
		if (node instanceof FunctionCall || node instanceof AggregateNode || node instanceof ParameterNode) {
			FieldValue fieldValue = resolveValue(node);
			if (fieldValue != null) {
				return fieldValue;
			}
		} else if (node instanceof EmptyClause && clause == ClauseType.SelectListItem) {
			QueryNode selectNode = ((EmptyClause)node).getSubquery();
			if (selectNode != null) {
				SqlBuilder query = SqlBuilder.create();
				query.getOptions().setQuoted(true);
				query.append(selectNode);
				String selectText = query.toSql();
				Statement statement = new StatementCreator().createStatement(database, 1, selectText);
				ElementContext rs = null;
				try {
					rs = statement.open(null);
					if (rs.next()) {
						return new FieldValue(ValueType.BOOLEAN, "true");
					} else {
						return new FieldValue(ValueType.BOOLEAN, "false");
					}
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (Exception ignore) {
						}
					}
				}
			}
		}
		return super.transformNode(node);
	}

	/**
	 * In the select list, a ColumnValue whose expression is a function call keeps its qualifier
	 * and name but gets a transformed expression. A bare function call or aggregate that resolves
	 * becomes a ParseNode that keeps its source name.
	 */
	protected InputField transformColumn(InputField column) throws Exception {
		if (clause == ClauseType.SelectListItem) {
			if (column instanceof ColumnValue) {
				ColumnValue columnValue = (ColumnValue) column;
				ArgumentNode expression = columnValue.getExpression();
				if (expression != null && expression instanceof FunctionCall) {
					return new ColumnValue(columnValue.getQualifier(), columnValue.getName(), transformNode(expression));
				}
			} else {
				if (column instanceof FunctionCall || column instanceof AggregateNode) {
					FieldValue fieldValue = resolveValue(column);
					if (fieldValue != null) {
						return new ParseNode(column.getSourceName(), fieldValue);
					}
				}
			}
		}
		return super.transformColumn(column);
	}
	
	/**
	 * Returns null when the node can't be fixed, so callers keep the original node. A function
	 * call qualifies only if evaluate yields a non-null, non-error value and the resolver is
	 * deterministic; an exception in evaluate leaves the value null and so blocks it. Aggregates
	 * and parameters need only determinism. Any exception while computing the value or its type
	 * also gives null.
	 */
	private FieldValue resolveValue(ArgumentNode node) throws Exception {
        Expression resolver = resolverFactory.createResolver(node);
        boolean resolved = false;
        if (node instanceof FunctionCall) {
        	ExpressionValue expressionValue = null;
        	try {
        		expressionValue = resolver.evaluate(getEvaluationContext());
        	} catch(Exception e) {
        		//ignore
        	}
          	resolved = (expressionValue != null
    			&& !expressionValue.isNull()
    			&& !expressionValue.isError()
    			&& resolver.isDeterministic());
        } else if (node instanceof AggregateNode || node instanceof ParameterNode) {
        	resolved = resolver.isDeterministic();
        }
        if (resolved) {
            Object value = null;
            try {// evaluate locally
            	//special case where a function without arguments names a variable already set in the context
            	if (node instanceof FunctionCall) {
            		FunctionCall functionCall = (FunctionCall)node;
            		if (functionCall.getArguments().size() == 0 && getEvaluationContext().getVariables().containsKey(functionCall.getName())) {
            			value = getEvaluationContext().getVariables().get(functionCall.getName());
            		}
            	}
            	if (value == null) {
            		value = resolver.computeValue(getEvaluationContext(), null);
            	}
                TypeInfo info = resolver.resolveType(getEvaluationContext());
                // The resolved type is passed as the selected type only for subquery resolvers.
                TypeInfo selectedType = (resolver instanceof SubqueryResolver ? info : null);
                return new FieldValue(new ResolvedValue(info.type, value, database.getSchema(), selectedType));
            }	catch(Exception e) {
                return null;
            }
        }
        return null;
	}


	private ExecutionContext getEvaluationContext() {
		if (evaluationContext == null) {
			evaluationContext = new ExecutionContextImpl(database, scope, null);
		}
		return evaluationContext;
	}
}
