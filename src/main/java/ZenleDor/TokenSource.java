package ZenleDor;

/**
 * Where a ParsedToken was read from.
 */
interface TokenSource {
}
