package ZenleDor;

/**
 * What sent a response (see ResponseCallback).
 */
public interface ResponseSource {
}
