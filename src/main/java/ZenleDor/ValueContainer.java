/*
 * Declares a settable value with a presence check, ordering against another container, and count
 * and position.
 */
package ZenleDor;

public interface ValueContainer {
	Object getValue();
	void setValue(Object value);
	boolean hasValue();
	int compareWith(ValueContainer other, QueryContext qc);
	int getCount();
	int getPosition();
}
