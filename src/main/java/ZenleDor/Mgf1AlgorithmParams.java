/*
 * Builds an algorithm identifier whose parameters are a nested digest algorithm identifier, with
 * the digest's own parameters marked as not optional.
 */
package ZenleDor;

class Mgf1AlgorithmParams extends AlgorithmIdentifierElement

{

    DigestAlgorithmElement digestAlgorithm = new DigestAlgorithmElement();

    public Mgf1AlgorithmParams()

    {
	// MGF1 with SHA-1 as its digest
	this.algorithm.oid = "1.2.840.113549.1.1.8";
	this.parameters = this.digestAlgorithm;
	this.digestAlgorithm.parameters.setOptional(false);
	this.digestAlgorithm.algorithm.oid = "1.3.14.3.2.26";
    }

}
