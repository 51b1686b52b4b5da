/*
 * A type that adds no members of its own to AdoStatement.
 */
package ZenleDor;

public interface OperationInterface extends AdoStatement {
}
