package ZenleDor;

/**
 * A row of values that a TableSource takes or gives.
 */
public interface Row {
}
