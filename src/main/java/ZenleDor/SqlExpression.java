package ZenleDor;

/**
 * A node that can stand as a condition: a comparison, AND/OR, NOT, EXISTS, or a column or call.
 */
public abstract class SqlExpression extends ArgumentNode {
}
