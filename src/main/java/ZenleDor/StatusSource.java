package ZenleDor;

/**
 * What a ResultStatus reports on.
 */
public interface StatusSource {
}
