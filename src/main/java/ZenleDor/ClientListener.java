/*
 * Gets a ClientEvent holding a file that a listing read.
 */
package ZenleDor;

interface ClientListener {
	void handle(ClientEvent event);
}
