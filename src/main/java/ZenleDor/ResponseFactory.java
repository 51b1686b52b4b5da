package ZenleDor;

/**
 * Makes empty records, under the name some files use (see ResponseContextFactory).
 */
public class ResponseFactory extends ResponseContextFactory {
}
