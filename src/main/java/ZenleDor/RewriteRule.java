package ZenleDor;

/**
 * The rule type of a rewriter, under the name some files use (see RuleType).
 */
public class RewriteRule {
	public static final RuleType AppendNestedQueryTableName = RuleType.AppendNestedQueryTableName;
}
