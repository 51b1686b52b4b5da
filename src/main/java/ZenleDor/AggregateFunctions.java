package ZenleDor;

/**
 * The function-name helpers under the name some files use.
 */
public class AggregateFunctions extends FunctionUtils {
}
