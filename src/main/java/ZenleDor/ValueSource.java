package ZenleDor;

/**
 * The values a predicate runs over (see PredicateNode).
 */
public interface ValueSource {
}
