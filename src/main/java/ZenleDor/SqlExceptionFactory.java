/*
 * Builds a plain SQLException from a message alone, leaving its SQL state null and its vendor code
 * zero.
 */
package ZenleDor;

import java.sql.SQLException;

public class SqlExceptionFactory {
	public static SQLException create(String message) {
		return new SQLException(message);
	}
}
