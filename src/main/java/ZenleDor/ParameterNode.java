package ZenleDor;

/**
 * A parameter of a statement (see ParameterExpression).
 */
public interface ParameterNode {
}
