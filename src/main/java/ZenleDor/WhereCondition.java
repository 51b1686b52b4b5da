package ZenleDor;

class WhereCondition
{
	public WhereCondition(boolean hasSql, String sql, Boolean constantValue, boolean derived, OptimizedFilter filterObject)
	{
		// True only when a real SQL expression exists. sqlText may still hold the "1=1" fallback.
		sqlPresent = hasSql;

		// Store the SQL string, falling back to an always-true expression.
		sqlText = sql;
		// A null or empty expression becomes "1=1", so combined conditions never get an empty
		// operand.
		if (ValueUtils.isEmpty(sqlText))
			sqlText = "1=1";

		// Set the constant value.
		this.constantValue = constantValue;

		this.derived = derived;
		optimizedFilter = filterObject;
	}

	private static String joinConditions(WhereCondition c1, WhereCondition c2, String joinText)
	{
		// A side without SQL counts as true, e.g. "a=1" AND no-SQL gives "(a=1 AND 1=1)".
		String sql1 = c1.hasSql() ? c1.getSql() : "1=1";
		String sql2 = c2.hasSql() ? c2.getSql() : "1=1";
		return "(" + sql1 + joinText + sql2 + ")";
	}
	
	public Boolean getConstantValue() { return constantValue; }
	public String getSql() { return sqlText; }
	public boolean hasSql() { return sqlPresent; }
	
	/**
	 * constantValue is three-valued: null means unknown, and TRUE or FALSE means the result is
	 * fixed.
	 */
	public boolean isUnknown() { return (constantValue == null); }
	public boolean isFalse() { return ((constantValue != null) && constantValue.equals(false)); }
	public boolean isTrue() { return ((constantValue != null) && constantValue.equals(true)); }
	
	/**
	 * Three-valued AND: true AND x is x, and false on either side gives false. The result has SQL
	 * only if both sides do. Filters are merged only while the result is still unknown.
	 */
	public WhereCondition and(WhereCondition otherObject, QueryContext queryContext) throws Exception
	{
		// Are any of the objects known to be false?
		Boolean constant = null;

		// If we are true, then return the other object if unknown... otherwise true or false. 
		if (isTrue())
		{
			if (otherObject.isUnknown())
				return otherObject;
			else
				constant = otherObject.constantValue;
		}
		else if (otherObject.isTrue())
		{
			if (isUnknown())
				return this;
			else
				constant = constantValue;
		}
		else if (isFalse() || otherObject.isFalse())
			constant = false;

		// Figure out if both objects contain an SQL expression.
		boolean hasSql = (hasSql() && otherObject.hasSql());
		boolean derived = this.derived || otherObject.derived;
		
		// Merge the optimized filters when the result is not yet a known constant.
		OptimizedFilter filterObject = null;
		if ((constant == null) && hasSql)
		{
			if ((optimizedFilter != null) && (otherObject.optimizedFilter != null))
			{
				if (optimizedFilter.canMerge(otherObject.optimizedFilter))
				{
					filterObject = optimizedFilter.merge(otherObject.optimizedFilter, PropagationMode.ValuePropagation, queryContext.getSettings(), queryContext);
				}
			}
		}
		
		String expression = null;
		if (filterObject != null)
		{
			// An empty merged filter makes the condition false.
			if (filterObject.isEmpty())
			{
				// A merged filter that matches nothing makes the whole condition false.
				constant = false;
				if (OptimizerTrace.debugOptimizer)
					OptimizerTrace.debug("!!! WHERE optimization got empty filter !!!");
			}
			else
			{
				expression = "(" + filterObject.toSql() + ")";
				
				// Check on the generated expression if we are logging all the details.
				if (OptimizerTrace.debugOptimizer && (expression != null))
				{
					// Were the optimized and original filters semantically equivalent?
					String staticSql1 = this.getSql();
					String staticSql2 = otherObject.getSql();
					// Debug only. It reports a merged expression that differs from a plain AND of
					// both inputs in either order.
					if (!(ValueUtils.equalsIgnoreCase(expression, "((" + staticSql1 + ") AND (" + staticSql2 + "))") ||
								ValueUtils.equalsIgnoreCase(expression, "((" + staticSql2 + ") AND (" + staticSql1 + "))")))
					{
						OptimizerTrace.debug("!!! WHERE optimization created new filter '" + expression + "' !!!");
					}
				}
			}
		}
		if (expression == null)
			expression = joinConditions(this, otherObject, " AND ");
		
		return new WhereCondition(hasSql, expression, constant, derived, filterObject);
	}

	/**
	 * Returns null for a derived operand unless unoptimized is set, so callers must handle null.
	 * The result is never derived and carries no optimized filter.
	 */
	public WhereCondition or(WhereCondition otherObject, boolean unoptimized)
	{
		// Derived clauses are only combined when the unoptimized form is requested.
		if (!unoptimized && (derived || otherObject.derived))
			return null;
		
		// Are any of the objects known to be true? 
		Boolean constant = null;
		
		// If we are false, then return the other object if unknown... otherwise, true or false. 
		if (isFalse())
		{
			if (otherObject.isUnknown())
				return otherObject;
			else
				constant = otherObject.getConstantValue();
		}
		else if (otherObject.isFalse())
		{
			if (isUnknown())
				return this;
			else
				constant = getConstantValue();
		}
		else if (isTrue() || otherObject.isTrue())
			constant = true;
		
		// Figure out if both objects contain an SQL expression.
		boolean sqlPresent = (hasSql() && otherObject.hasSql());

		// Generate the SQL expression.
		String sql = joinConditions(this, otherObject, " OR ");
		return new WhereCondition(sqlPresent, sql, constant, false, null);
	}

	/**
	 * Negates this object in place and returns it, so any other holder of the instance sees the
	 * change. An unknown constant stays unknown, and a condition without SQL becomes true.
	 */
	public WhereCondition not()
	{
		// Generate the SQL expression for this object.
		sqlText = (sqlText != null) ? "NOT (" + sqlText + ")" : null;
		if (!hasSql())
			constantValue = true;
		else if (isTrue())
			constantValue = false;
		else if (isFalse())
			constantValue = true;
		return this;
	}

	private String sqlText;
	private Boolean constantValue;
	private boolean sqlPresent;

	private boolean derived;
	private OptimizedFilter optimizedFilter;
}
