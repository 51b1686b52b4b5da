/*
 * Declares EntityReader, an interface with no members.
 */
package ZenleDor;

public interface EntityReader {
}
