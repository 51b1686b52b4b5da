/*
 * Declares an interface with no methods, so implementing it requires nothing.
 */
package ZenleDor;

public interface Handler {
}
