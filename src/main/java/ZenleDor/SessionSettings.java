package ZenleDor;

/**
 * The settings of a session handler.
 */
public class SessionSettings {
}
