package ZenleDor;

import java.sql.Types;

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
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
			return true;
		default:
			return false;
		}
	}

	/** The value over the parameter values given. */
	protected abstract Object resolve(String[] values) throws ParamException;

	public abstract int getPosition();
}
