package ZenleDor;

/**
 * A procedure as a MetadataProvider lists it.
 */
public class ProcedureInfo extends ResponseContext {
}
