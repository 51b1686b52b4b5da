package ZenleDor;

/**
 * Turns a statement node into the expression that computes it.
 */
public interface ResolverFactory {
	Expression createResolver(ArgumentNode node) throws Exception;
}
