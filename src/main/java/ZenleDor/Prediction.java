package ZenleDor;

/**
 * The rule type of a rewriter, under the name some files use (see RuleType).
 */
public class Prediction {
	public static final RuleType PredictTrue = RuleType.PredictTrue;
}
