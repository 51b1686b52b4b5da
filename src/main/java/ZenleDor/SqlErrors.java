package ZenleDor;

/**
 * The errors of SQL functions (see ErrorFactory.create).
 */
public class SqlErrors extends ErrorFactory {
}
