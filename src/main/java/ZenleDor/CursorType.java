/*
 * An empty interface; it declares no methods for implementers to supply.
 */
package ZenleDor;

public interface CursorType {
}
