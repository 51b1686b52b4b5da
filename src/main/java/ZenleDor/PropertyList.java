package ZenleDor;

import java.util.Vector;

/**
 * MQTT 5 property names, or their values, in order.
 */
class PropertyList extends Vector<Object> {
	public void addString(String value) {
		add(value);
	}

	public void addInt(int value) {
		add(value);
	}
}
