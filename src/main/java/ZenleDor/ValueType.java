package ZenleDor;

/**
 * The type of a literal value. UNKNOWN is text whose type the caller did not know.
 */
public enum ValueType {
	STRING, NUMBER, BOOLEAN, DATE, TIMESTAMP, NULL, UNKNOWN, DATETIME
}
