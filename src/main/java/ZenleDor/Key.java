package ZenleDor;

/**
 * The key of a row in a NodeStore.
 */
public interface Key {
}
