package ZenleDor;

/**
 * The base of the event listeners of the connection parts.
 */
public interface BaseEventListener {
}
