package ZenleDor;

/**
 * A row that takes rows, as a NodeStore holds it.
 */
public interface RowSink extends Row {
}
