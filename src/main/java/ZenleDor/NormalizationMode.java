/*
 * Holds the set of normalizer rule types that are switched on, and answers through one is-method
 * per checked rule type whether that type is in the set. The set is filled only in the constructor
 * and is never exposed or changed afterwards, so each instance, including the shared DEFAULT,
 * gives the same answers for its whole life.
 */
package ZenleDor;

import java.util.Arrays;
import java.util.EnumSet;

/**
 * Which rules the normalizer runs on a statement; DEFAULT is the connector's choice: NOT pushed
 * down, so that each leaf of an AND or OR is a comparison.
 */
public class NormalizationMode {
	/**
	 * A shared instance with only CriteriaWithNot enabled, so every other predicate returns false
	 * on it.
	 */
	public static final NormalizationMode DEFAULT = new NormalizationMode(RuleType.CriteriaWithNot);

	/**
	 * An EnumSet makes each contains check a bit test, and a rule type passed to the constructor
	 * more than once is kept as a single entry.
	 */
	private final EnumSet<RuleType> rules = EnumSet.noneOf(RuleType.class);

	/**
	 * With no arguments the set stays empty and every predicate returns false. A null element
	 * among the rules makes the EnumSet throw a NullPointerException.
	 */
	public NormalizationMode(RuleType... rules) {
		this.rules.addAll(Arrays.asList(rules));
	}

	/**
	 * Each predicate only tests whether its one RuleType is in the set, so several can be true at
	 * once; for example, a mode built from ImplicitCommaJoin and RightJoin answers true to both
	 * isImplicitCommaJoin and isRightJoin.
	 */
	public boolean isImplicitCommaJoin() {
		return rules.contains(RuleType.ImplicitCommaJoin);
	}

	public boolean isImplicitNaturalJoin() {
		return rules.contains(RuleType.ImplicitNaturalJoin);
	}

	public boolean isImplicitCrossJoin() {
		return rules.contains(RuleType.ImplicitCrossJoin);
	}

	public boolean isImplicitInnerJoin() {
		return rules.contains(RuleType.ImplicitInnerJoin);
	}

	public boolean isConcatFlatten() {
		return rules.contains(RuleType.ConcatFlatten);
	}

	public boolean isOperationExpression() {
		return rules.contains(RuleType.OperationExpression);
	}

	public boolean isAnonymousAlias() {
		return rules.contains(RuleType.AnonymousAlias);
	}

	public boolean isExpandAsterisk() {
		return rules.contains(RuleType.ExpandAsterisk);
	}

	public boolean isAppendNestedQueryTableName() {
		return rules.contains(RuleType.AppendNestedQueryTableName);
	}

	public boolean isRightJoin() {
		return rules.contains(RuleType.RightJoin);
	}

	public boolean isNestedJoin() {
		return rules.contains(RuleType.NestedJoin);
	}

	public boolean isEquiInnerJoin() {
		return rules.contains(RuleType.EquiInnerJoin);
	}

	public boolean isRemoveDistinctIfColumnUnique() {
		return rules.contains(RuleType.RemoveDistinctIfColumnUnique);
	}

	public boolean isStrExprOrderBy() {
		return rules.contains(RuleType.StrExprOrderBy);
	}

	public boolean isCriteriaWithSubQuery() {
		return rules.contains(RuleType.CriteriaWithSubQuery);
	}

	public boolean isSemiAntiJoinEXISTS() {
		return rules.contains(RuleType.SemiAntiJoinEXISTS);
	}

	public boolean isSemiAntiJoinIN() {
		return rules.contains(RuleType.SemiAntiJoinIN);
	}

	public boolean isFormulaAlias() {
		return rules.contains(RuleType.FormulaAlias);
	}

	public boolean isTableExprWithQuery() {
		return rules.contains(RuleType.TableExprWithQuery);
	}

	public boolean isConstantColumn() {
		return rules.contains(RuleType.ConstantColumn);
	}

	public boolean isDistinct() {
		return rules.contains(RuleType.Distinct);
	}

	public boolean isReplaceAliasInGroupBy() {
		return rules.contains(RuleType.ReplaceAliasInGroupBy);
	}

	public boolean isReplaceAliasInOrderBy() {
		return rules.contains(RuleType.ReplaceAliasInOrderBy);
	}

	/**
	 * ReplaceByAliasInGroupBy is a separate rule type from ReplaceAliasInGroupBy, and each is
	 * tested on its own.
	 */
	public boolean isReplaceByAliasInGroupBy() {
		return rules.contains(RuleType.ReplaceByAliasInGroupBy);
	}

	public boolean isReplaceByAliasInOrderBy() {
		return rules.contains(RuleType.ReplaceByAliasInOrderBy);
	}

	/**
	 * Tests RuleType.Count_Distinct, whose constant name differs from this method's name by the
	 * underscore.
	 */
	public boolean isCountDistinct() {
		return rules.contains(RuleType.Count_Distinct);
	}

	public boolean isCriteriaInJoin() {
		return rules.contains(RuleType.CriteriaInJoin);
	}

	public boolean isPredictTrue() {
		return rules.contains(RuleType.PredictTrue);
	}

	/**
	 * On DEFAULT this is the only predicate that returns true.
	 */
	public boolean isCriteriaWithNot() {
		return rules.contains(RuleType.CriteriaWithNot);
	}

	public boolean isCriteria() {
		return rules.contains(RuleType.Criteria);
	}

	public boolean isMinimizeCriteria() {
		return rules.contains(RuleType.MinimizeCriteria);
	}

	public boolean isWrapSubExpr() {
		return rules.contains(RuleType.WrapSubExpr);
	}

	public boolean isFixUniqueAlias() {
		return rules.contains(RuleType.FixUniqueAlias);
	}

	public boolean isUniqueAlias() {
		return rules.contains(RuleType.UniqueAlias);
	}

	public boolean isFunctionSubstitute() {
		return rules.contains(RuleType.FunctionSubstitute);
	}

	public boolean isCoreFunctionSubstitute() {
		return rules.contains(RuleType.CoreFunctionSubstitute);
	}

	public boolean isResolveTableAlias() {
		return rules.contains(RuleType.ResolveTableAlias);
	}

	public boolean isDummyTable() {
		return rules.contains(RuleType.DummyTable);
	}

	public boolean isResolveObjectNames() {
		return rules.contains(RuleType.ResolveObjectNames);
	}

	public boolean isAnnotateTableName() {
		return rules.contains(RuleType.AnnotateTableName);
	}

	public boolean isEmptyGroupBy() {
		return rules.contains(RuleType.EmptyGroupBy);
	}

	public boolean isFullOuterJoin() {
		return rules.contains(RuleType.FullOuterJoin);
	}

	public boolean isReplaceAliasInProjection() {
		return rules.contains(RuleType.ReplaceAliasInProjection);
	}

	public boolean isReplaceOrLogicalOperatorWithInClause() {
		return rules.contains(RuleType.ReplaceOrLogicalOperatorWithInClause);
	}
}
