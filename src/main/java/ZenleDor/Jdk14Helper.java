package ZenleDor;

/**
 * The RuntimeHelper for a JVM at JDK 1.4 level.
 */
class Jdk14Helper extends RuntimeHelper {
}
