package ZenleDor;

/**
 * A value of a query plan: a literal, a column, a key of several values.
 */
public interface ExprNode extends ValueContainer {
}
