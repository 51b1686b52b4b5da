package ZenleDor;

/**
 * What handles the requests of a protocol; a HandlerCache holds one.
 */
interface RequestHandler {
}
