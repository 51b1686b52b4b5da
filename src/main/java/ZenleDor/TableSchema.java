package ZenleDor;

/**
 * The table a cursor reads.
 */
public class TableSchema {
}
