package ZenleDor;

/**
 * What handles the messages of a JdkSupport worker.
 */
interface MessageHandler {
}
