package ZenleDor;

/**
 * The query options as QueryConfig sets them.
 */
class DefaultQueryConfig extends QueryConfig {
}
