/*
 * A ParamException subtype that passes position, message and cause straight to its parent.
 */
package ZenleDor;

public class EvaluationException extends ParamException {
	public EvaluationException(int position, String message, Throwable cause) {
		super(position, message, cause);
	}
}
