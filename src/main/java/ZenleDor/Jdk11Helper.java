package ZenleDor;

/**
 * The RuntimeHelper for a JVM at JDK 1.1 level.
 */
class Jdk11Helper extends RuntimeHelper {
}
