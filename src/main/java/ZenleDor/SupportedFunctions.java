package ZenleDor;

/**
 * The functions FunctionRegistry holds, under the name the function resolver reads them by.
 */
public class SupportedFunctions extends FunctionRegistry {
}
