package ZenleDor;

/**
 * A parameter value (at a position of the list) that could not be read.
 */
public class ParamException extends Exception {
	public ParamException(int position, String message, Throwable cause) {
		super(message, cause);
	}
}
