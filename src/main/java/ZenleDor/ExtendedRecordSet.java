/*
 * Declares a RecordSet subtype that adds no members or behavior of its own.
 */
package ZenleDor;

public class ExtendedRecordSet extends RecordSet {

}
