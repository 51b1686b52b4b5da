package ZenleDor;

/**
 * An empty interface: implementing it only marks a type.
 */
public interface RecordType {
}
