package ZenleDor;

/**
 * A call of an aggregate function (see AggregateExpression).
 */
public interface AggregateNode {
}
