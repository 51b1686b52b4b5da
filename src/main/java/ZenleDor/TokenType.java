package ZenleDor;

/**
 * The kind of a ParsedToken.
 */
interface TokenType {
}
