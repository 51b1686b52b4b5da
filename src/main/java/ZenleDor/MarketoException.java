package ZenleDor;

/**
 * An error of the driver. The first argument is the component that failed or an error code
 * ("MarketoOpsReceiveData", "500"); it is kept as the code.
 */
public class MarketoException extends RuntimeException {
	private final String code;

	public MarketoException(String code, String message) {
		super(message);
		this.code = code;
	}

	public MarketoException(String code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
