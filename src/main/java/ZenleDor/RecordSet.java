package ZenleDor;

/**
 * A set of records.
 */
public class RecordSet {
}
