/*
 * A TextBuffer whose build returns the accumulated text through getValue.
 */
package ZenleDor;

class PathBuilder extends TextBuffer {
	public String build() {
		return getValue();
	}
}
