package ZenleDor;

/**
 * The base of messages that can be copied with clone.
 */
public abstract class AbstractMessage implements Cloneable {
}
