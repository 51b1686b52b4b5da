/*
 * Rewrites a parsed SQL statement in place by running a sequence of normalization rules chosen
 * from a mode object. normalize first turns each enabled flag into a rule object, in the fixed
 * order of addRules. It then applies the rules one after another to the same statement, so each
 * rule sees the output of the ones before it. Every rule receives the shared error list, and all
 * rules except DummyTableRule also receive the shared visit context.
 */
package ZenleDor;

import java.util.ArrayList;
import java.util.List;

final class QueryNormalizer
{
    /**
     * Filled by addRules; the order of this list is the order in which the rules run.
     */
    private ArrayList<NormalizationRule> normalizationRules;
    private final VisitContext context;
    /**
     * Belongs to the caller and is handed to every rule, so exceptions that any rule adds end up
     * in the caller's list.
     */
    private final List<Exception> errors;
    private final NormalizationMode options;
    
    public QueryNormalizer(final NormalizationMode options, final VisitContext context, final List<Exception> errors) {
        this.normalizationRules = new ArrayList<NormalizationRule>();
        this.options = options;
        this.errors = errors;
        this.context = context;
    }
    
    public void normalize(final SqlStatement stmt) {
        // Rules are appended on every call and the list is never cleared. A second normalize on
        // the same instance therefore runs the first set of rules again, followed by a fresh set.
        this.addRules(this.options);
        // With the debug flag on, the statement is printed to standard output before the pass and
        // after each rule, so each rewrite's effect can be followed.
        if (DebugFlags.ENABLED) {
            System.out.println("***** Entering normalization *****");
            System.out.println(stmt.toString());
        }
        for (final NormalizationRule rule : this.normalizationRules) {
            // Each rule changes stmt directly, and nothing is returned.
            rule.apply(stmt);
            if (DebugFlags.ENABLED) {
                System.out.println("*****After <" + rule.getName() + "> *****");
                System.out.println(stmt.toString());
            }
        }
    }
    
    private void addRules(final NormalizationMode options) {
        // The implicit-join options exclude each other: only the first enabled one of comma,
        // natural, cross and inner join is used, even if several flags are set.
        if (options.isImplicitCommaJoin()) {
            this.addRule(RuleType.ImplicitCommaJoin);
        }
        else if (options.isImplicitNaturalJoin()) {
            this.addRule(RuleType.ImplicitNaturalJoin);
        }
        else if (options.isImplicitCrossJoin()) {
            this.addRule(RuleType.ImplicitCrossJoin);
        }
        else if (options.isImplicitInnerJoin()) {
            this.addRule(RuleType.ImplicitInnerJoin);
        }
        // From here on, each flag is tested on its own, so any combination of the remaining rules
        // can be enabled. Moving a check changes when its rule runs relative to the others.
        if (options.isConcatFlatten()) {
            this.addRule(RuleType.ConcatFlatten);
        }
        if (options.isOperationExpression()) {
            this.addRule(RuleType.OperationExpression);
        }
        if (options.isAnonymousAlias()) {
            this.addRule(RuleType.AnonymousAlias);
        }
        // For example, with both AnonymousAlias and ExpandAsterisk on, the alias rule is added
        // first and so runs before asterisk expansion.
        if (options.isExpandAsterisk()) {
            this.addRule(RuleType.ExpandAsterisk);
        }
        if (options.isAppendNestedQueryTableName()) {
            this.addRule(RuleType.AppendNestedQueryTableName);
        }
        if (options.isRightJoin()) {
            this.addRule(RuleType.RightJoin);
        }
        if (options.isNestedJoin()) {
            this.addRule(RuleType.NestedJoin);
        }
        if (options.isEquiInnerJoin()) {
            this.addRule(RuleType.EquiInnerJoin);
        }
        if (options.isRemoveDistinctIfColumnUnique()) {
            this.addRule(RuleType.RemoveDistinctIfColumnUnique);
        }
        if (options.isStrExprOrderBy()) {
            this.addRule(RuleType.StrExprOrderBy);
        }
        if (options.isCriteriaWithSubQuery()) {
            this.addRule(RuleType.CriteriaWithSubQuery);
        }
        if (options.isSemiAntiJoinEXISTS()) {
            this.addRule(RuleType.SemiAntiJoinEXISTS);
        }
        if (options.isSemiAntiJoinIN()) {
            this.addRule(RuleType.SemiAntiJoinIN);
        }
        if (options.isFormulaAlias()) {
            this.addRule(RuleType.FormulaAlias);
        }
        if (options.isTableExprWithQuery()) {
            this.addRule(RuleType.TableExprWithQuery);
        }
        if (options.isRemoveDistinctIfColumnUnique()) {
            this.addRule(RuleType.RemoveDistinctIfColumnUnique);
        }
        if (options.isConstantColumn()) {
            this.addRule(RuleType.ConstantColumn);
        }
        if (options.isDistinct()) {
            this.addRule(RuleType.Distinct);
        }
        if (options.isReplaceAliasInGroupBy()) {
            this.addRule(RuleType.ReplaceAliasInGroupBy);
        }
        if (options.isReplaceAliasInOrderBy()) {
            this.addRule(RuleType.ReplaceAliasInOrderBy);
        }
        if (options.isReplaceByAliasInGroupBy()) {
            this.addRule(RuleType.ReplaceByAliasInGroupBy);
        }
        if (options.isReplaceByAliasInOrderBy()) {
            this.addRule(RuleType.ReplaceByAliasInOrderBy);
        }
        if (options.isCountDistinct()) {
            this.addRule(RuleType.Count_Distinct);
        }
        if (options.isCriteriaInJoin()) {
            this.addRule(RuleType.CriteriaInJoin);
        }
        if (options.isPredictTrue()) {
            this.addRule(RuleType.PredictTrue);
        }
        if (options.isCriteriaWithNot()) {
            this.addRule(RuleType.CriteriaWithNot);
        }
        if (options.isCriteria()) {
            this.addRule(RuleType.Criteria);
        }
        if (options.isMinimizeCriteria()) {
            this.addRule(RuleType.MinimizeCriteria);
        }
        if (options.isWrapSubExpr()) {
            this.addRule(RuleType.WrapSubExpr);
        }
        if (options.isFixUniqueAlias()) {
            this.addRule(RuleType.FixUniqueAlias);
        }
        if (options.isUniqueAlias()) {
            this.addRule(RuleType.UniqueAlias);
        }
        // When both are enabled, function substitution runs before core function substitution, and
        // both come after the alias and criteria rules above.
        if (options.isFunctionSubstitute()) {
            this.addRule(RuleType.FunctionSubstitute);
        }
        if (options.isCoreFunctionSubstitute()) {
            this.addRule(RuleType.CoreFunctionSubstitute);
        }
        if (options.isResolveTableAlias()) {
            this.addRule(RuleType.ResolveTableAlias);
        }
        if (options.isDummyTable()) {
            this.addRule(RuleType.DummyTable);
        }
        if (options.isResolveObjectNames()) {
            this.addRule(RuleType.ResolveObjectNames);
        }
        if (options.isAnnotateTableName()) {
            this.addRule(RuleType.AnnotateTableName);
        }
        if (options.isEmptyGroupBy()) {
            this.addRule(RuleType.EmptyGroupBy);
        }
        if (options.isFullOuterJoin()) {
            this.addRule(RuleType.FullOuterJoin);
        }
        if (options.isReplaceAliasInProjection()) {
            this.addRule(RuleType.ReplaceAliasInProjection);
        }
        // This is the last rule added, so it sees the statement after every other enabled rule.
        if (options.isReplaceOrLogicalOperatorWithInClause()) {
            this.addRule(RuleType.ReplaceOrLogicalOperatorWithInClause);
        }
    }
    
    private void addRule(final RuleType ruleType) {
        // Maps each rule type to its rule object and appends it. A type with no case here falls to
        // default and is skipped without any error, so a new rule type needs both a case here and
        // a flag check in addRules.
        switch (ruleType) {
            case ImplicitCommaJoin:
            case ImplicitNaturalJoin:
            case ImplicitCrossJoin:
            // The four implicit-join variants share one rule class, which is given the type so it
            // can tell them apart.
            case ImplicitInnerJoin: {
                this.normalizationRules.add(new ImplicitJoinRule(ruleType, this.context, this.errors));
                break;
            }
            // Like the implicit joins, this rule also receives its own type.
            case TableExprWithQuery: {
                this.normalizationRules.add(new TableExprWithQueryRule(ruleType, this.context, this.errors));
                break;
            }
            case CriteriaWithSubQuery: {
                this.normalizationRules.add(new CriteriaWithSubQueryRule(this.context, this.errors));
                break;
            }
            case CriteriaWithNot: {
                this.normalizationRules.add(new CriteriaWithNotRule(this.context, this.errors));
                break;
            }
            case Criteria: {
                this.normalizationRules.add(new CriteriaRule(this.context, this.errors));
                break;
            }
            case ResolveTableAlias: {
                this.normalizationRules.add(new ResolveTableAliasRule(this.context, this.errors));
                break;
            }
            case FixUniqueAlias: {
                this.normalizationRules.add(new FixUniqueAliasRule(this.context, this.errors));
                break;
            }
            case UniqueAlias: {
                this.normalizationRules.add(new UniqueAliasRule(this.context, this.errors));
                break;
            }
            case CriteriaInJoin: {
                this.normalizationRules.add(new CriteriaInJoinRule(this.context, this.errors));
                break;
            }
            case OperationExpression: {
                this.normalizationRules.add(new OperationExpressionRule(this.context, this.errors));
                break;
            }
            case AppendNestedQueryTableName: {
                this.normalizationRules.add(new AppendNestedQueryTableNameVisitor(this.context, this.errors));
                break;
            }
            case RightJoin: {
                this.normalizationRules.add(new RightJoinRule(this.context, this.errors));
                break;
            }
            case MinimizeCriteria: {
                this.normalizationRules.add(new MinimizeCriteriaRule(this.context, this.errors));
                break;
            }
            case ConstantColumn: {
                this.normalizationRules.add(new ConstantColumnRule(this.context, this.errors));
                break;
            }
            case EmptyGroupBy: {
                this.normalizationRules.add(new EmptyGroupByRule(this.context, this.errors));
                break;
            }
            case FormulaAlias: {
                this.normalizationRules.add(new FormulaAliasRule(this.context, this.errors));
                break;
            }
            case NestedJoin: {
                this.normalizationRules.add(new NestedJoinRule(this.context, this.errors));
                break;
            }
            case Distinct: {
                this.normalizationRules.add(new DistinctRule(this.context, this.errors));
                break;
            }
            case Count_Distinct: {
                this.normalizationRules.add(new CountDistinctRule(this.context, this.errors));
                break;
            }
            case PredictTrue: {
                this.normalizationRules.add(new PredicateRewriteVisitor(this.context, this.errors));
                break;
            }
            case EquiInnerJoin: {
                this.normalizationRules.add(new EquiInnerJoinRule(this.context, this.errors));
                break;
            }
            case FullOuterJoin: {
                this.normalizationRules.add(new FullOuterJoinRule(this.context, this.errors));
                break;
            }
            case SemiAntiJoinIN: {
                this.normalizationRules.add(new SemiAntiJoinInRule(this.context, this.errors));
                break;
            }
            case SemiAntiJoinEXISTS: {
                this.normalizationRules.add(new SemiAntiJoinExistsRule(this.context, this.errors));
                break;
            }
            case FunctionSubstitute: {
                // Both substitution types share FunctionSubstitutionRule and are told apart by
                // their type and by a FUNCTION or CORE mode.
                this.normalizationRules.add(new FunctionSubstitutionRule(RuleType.FunctionSubstitute, this.context, this.errors, SubstitutionMode.FUNCTION));
                break;
            }
            case CoreFunctionSubstitute: {
                this.normalizationRules.add(new FunctionSubstitutionRule(RuleType.CoreFunctionSubstitute, this.context, this.errors, SubstitutionMode.CORE));
                break;
            }
            case RemoveDistinctIfColumnUnique: {
                this.normalizationRules.add(new RemoveDistinctRule(this.context, this.errors));
                break;
            }
            case StrExprOrderBy: {
                this.normalizationRules.add(new StrExprOrderByRule(this.context, this.errors));
                break;
            }
            case WrapSubExpr: {
                this.normalizationRules.add(new WrapSubExprRule(this.context, this.errors));
                break;
            }
            case ConcatFlatten: {
                this.normalizationRules.add(new ConcatFlattenRule(this.context, this.errors));
                break;
            }
            case ExpandAsterisk: {
                this.normalizationRules.add(new ExpandAsteriskRule(this.context, this.errors));
                break;
            }
            case AnonymousAlias: {
                this.normalizationRules.add(new AnonymousAliasRule(this.context, this.errors));
                break;
            }
            // The group-by and order-by variants share one rule class and are told apart by
            // ruleType; the ReplaceByAlias pair below works the same way.
            case ReplaceAliasInGroupBy:
            case ReplaceAliasInOrderBy: {
                this.normalizationRules.add(new ReplaceAliasRule(this.context, this.errors, ruleType));
                break;
            }
            case ReplaceByAliasInGroupBy:
            case ReplaceByAliasInOrderBy: {
                this.normalizationRules.add(new ReplaceByAliasRule(this.context, this.errors, ruleType));
                break;
            }
            case DummyTable: {
                // This rule is built with the error list only, without the visit context.
                this.normalizationRules.add(new DummyTableRule(this.errors));
                break;
            }
            case ResolveObjectNames: {
                this.normalizationRules.add(new ResolveObjectNamesRule(this.context, this.errors));
                break;
            }
            case AnnotateTableName: {
                this.normalizationRules.add(new TableNameAnnotator(this.context, this.errors));
                break;
            }
            case ReplaceAliasInProjection: {
                this.normalizationRules.add(new ReplaceAliasInProjectionRule(this.context, this.errors));
                break;
            }
            case ReplaceOrLogicalOperatorWithInClause: {
                this.normalizationRules.add(new ReplaceOrLogicalOperatorRule(this.context, this.errors));
                break;
            }
            default:
                break;
        }
    }
}
