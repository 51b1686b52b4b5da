package ZenleDor;

/**
 * The key of a row in a NodeStore: its values in order.
 */
public interface Key extends Iterable<ExprNode> {
}
