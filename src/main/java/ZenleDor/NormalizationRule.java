package ZenleDor;

/**
 * One rule of the normalizer: it rewrites a statement in place and lists the errors it meets.
 */
public interface NormalizationRule {
	void apply(SqlStatement statement);

	String getName();
}
