/*
 * Declares no members beyond those of BaseEventListener.
 */
package ZenleDor;

public interface MllpEventListener extends BaseEventListener {
}
