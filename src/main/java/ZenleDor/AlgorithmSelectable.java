/*
 * Declares a single setter that chooses an algorithm by its name.
 */
package ZenleDor;

public interface AlgorithmSelectable {
    void setAlgorithm(String algorithm);
}
