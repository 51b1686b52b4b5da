package ZenleDor;

/**
 * The connector's choice of query slicer, named by class in its settings.
 */
public class QuerySlicer {
}
