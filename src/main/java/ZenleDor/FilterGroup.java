package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The filters of one bulk export job, as parallel lists of names and values (for example
 * CreatedAtStartAt and CreatedAtEndAt of one date window, or the program ids of one group).
 */
public class FilterGroup {
	private final List<String> keys = new ArrayList<>();
	private final List<String> values = new ArrayList<>();

	public FilterGroup() {
	}

	public FilterGroup(String key, String value) {
		put(key, value);
	}

	public void put(String key, String value) {
		keys.add(key);
		values.add(value);
	}

	public List<String> getKeys() {
		return keys;
	}

	public List<String> getValues() {
		return values;
	}
}
