/*
 * Declares no members, so implementing it only tags a type.
 */
package ZenleDor;

public interface QueryType {
}
