package ZenleDor;

/**
 * A row that takes rows, as a NodeStore holds it; it is also the expression that gives the value
 * of its rows.
 */
public interface RowSink extends Row, Expression {
}
