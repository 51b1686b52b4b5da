package ZenleDor;

/**
 * The AlgorithmIdentifier of a digest.
 */
class DigestAlgorithmElement extends AlgorithmIdentifierElement {
}
