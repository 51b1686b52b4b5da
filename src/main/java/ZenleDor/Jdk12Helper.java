package ZenleDor;

/**
 * The RuntimeHelper for a JVM at JDK 1.2 level.
 */
class Jdk12Helper extends RuntimeHelper {
}
