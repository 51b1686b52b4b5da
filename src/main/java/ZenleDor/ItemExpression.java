package ZenleDor;

/**
 * A part of a statement that reads rows of its own, as a sub-select does; the analyzer classifies
 * it with the sub-selects.
 */
public interface ItemExpression {
}
