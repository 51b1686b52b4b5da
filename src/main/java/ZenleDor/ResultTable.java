package ZenleDor;

/**
 * A table that holds a query's result.
 */
public interface ResultTable {
}
