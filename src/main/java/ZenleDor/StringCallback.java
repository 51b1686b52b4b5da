/*
 * Callback that receives one text message for each onMessage call.
 */
package ZenleDor;

public interface StringCallback {
	void onMessage(String text);
}
