package ZenleDor;

/**
 * The rule type of a rewriter, under the name some files use (see RuleType).
 */
public class RewriteKind {
	public static final RuleType AnnotateTableName = RuleType.AnnotateTableName;
}
