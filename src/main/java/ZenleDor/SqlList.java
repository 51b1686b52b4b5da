package ZenleDor;

/**
 * A list of statement nodes, as the callers that pass column lists name it (see ArgumentList).
 */
public class SqlList<T> extends ArgumentList<T> {
}
