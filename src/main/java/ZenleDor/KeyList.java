package ZenleDor;

/**
 * Values compared with another such list (compareWith) in an order, as a sorted map keeps its keys.
 */
public interface KeyList extends ValueContainer {
}
