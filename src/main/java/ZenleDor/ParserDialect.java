package ZenleDor;

/**
 * How a response body is read.
 */
public enum ParserDialect {
	DEFAULT
}
