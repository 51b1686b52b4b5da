/*
 * Declares RequestInterface, which extends AdoCommand and adds no members of its own.
 */
package ZenleDor;

public interface RequestInterface extends AdoCommand {
}
