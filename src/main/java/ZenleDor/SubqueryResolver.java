package ZenleDor;

/**
 * An expression whose value a subquery gives.
 */
public interface SubqueryResolver extends Expression {
}
