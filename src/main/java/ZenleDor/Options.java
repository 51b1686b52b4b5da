package ZenleDor;

/**
 * Named settings of a statement or connection.
 */
public interface Options {
	/** The setting's text, or null when it is not set. */
	String getOption(String name);
}
