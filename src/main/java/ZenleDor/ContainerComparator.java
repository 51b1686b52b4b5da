package ZenleDor;

/**
 * Compares value lists.
 */
public interface ContainerComparator {
}
