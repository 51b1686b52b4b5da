package ZenleDor;

/**
 * A value of a query-string parameter list, read by its position; its java.sql.Types type says
 * whether it is text.
 */
public abstract class ParamValueBase {
	private final int type;

	protected ParamValueBase(int type) {
		this.type = type;
	}

	/** True for the character types. */
	public boolean isText() {
		switch (type) {
		case 1:
		case 12:
		case -1:
		case -15:
		case -9:
		case -16:
			return true;
		default:
			return false;
		}
	}

	/** The value over the parameter values given. */
	protected abstract Object resolve(String[] values) throws ParamException;

	public abstract int getPosition();
}
