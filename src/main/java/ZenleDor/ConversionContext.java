package ZenleDor;

/**
 * What a ValueCaster casts in.
 */
public interface ConversionContext {
}
