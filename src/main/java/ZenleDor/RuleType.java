/*
 * Names each rewrite rule the normalizer knows. A rule passes its own constant to its base class
 * to identify itself, as RightJoinRule does with RightJoin.
 */
package ZenleDor;

/**
 * The rules of the normalizer, in no particular order (QueryNormalizer orders them).
 */
public enum RuleType {
	/**
	 * Renaming a constant changes what name() and valueOf give, and reordering changes ordinal(),
	 * so keep that in mind for code that keys on either.
	 */
	ImplicitCommaJoin, ImplicitNaturalJoin, ImplicitCrossJoin, ImplicitInnerJoin, ConcatFlatten,
	OperationExpression, AnonymousAlias, ExpandAsterisk, AppendNestedQueryTableName, RightJoin, NestedJoin,
	EquiInnerJoin, RemoveDistinctIfColumnUnique, StrExprOrderBy, CriteriaWithSubQuery, SemiAntiJoinEXISTS,
	SemiAntiJoinIN, FormulaAlias, TableExprWithQuery, ConstantColumn, Distinct, ReplaceAliasInGroupBy,
	ReplaceAliasInOrderBy, ReplaceByAliasInGroupBy, ReplaceByAliasInOrderBy, Count_Distinct, CriteriaInJoin,
	PredictTrue, CriteriaWithNot, Criteria, MinimizeCriteria, WrapSubExpr, FixUniqueAlias, UniqueAlias,
	FunctionSubstitute, CoreFunctionSubstitute, ResolveTableAlias, DummyTable, ResolveObjectNames,
	AnnotateTableName, EmptyGroupBy, FullOuterJoin, ReplaceAliasInProjection,
	ReplaceOrLogicalOperatorWithInClause
}
