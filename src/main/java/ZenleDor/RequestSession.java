/*
 * Declares a package-private session type that adds nothing to SessionBase.
 */
package ZenleDor;

class RequestSession extends SessionBase {}
