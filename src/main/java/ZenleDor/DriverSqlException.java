package ZenleDor;

import java.sql.SQLException;

/**
 * A value or statement the database driver cannot take.
 */
public class DriverSqlException extends SQLException {
	public DriverSqlException(String message) {
		super(message);
	}
}
