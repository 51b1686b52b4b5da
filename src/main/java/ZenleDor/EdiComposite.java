package ZenleDor;

import java.util.ArrayList;

/**
 * A composite data element: its name and component values; toString gives "name(a:b)".
 */
class EdiComposite {
	private String name;
	private final ArrayList<String> values = new ArrayList<>();

	void setName(String name) {
		this.name = name;
	}

	void addValue(String value) {
		values.add(value);
	}

	@Override
	public String toString() {
		return name + "(" + String.join(":", values) + ")";
	}
}
