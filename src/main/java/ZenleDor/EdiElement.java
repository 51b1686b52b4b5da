package ZenleDor;

import java.util.ArrayList;

/**
 * A data element of a segment: its values and composites, one entry per repetition. Values added
 * since the last endRepetition() are one entry each; endRepetition() joins them into one entry.
 */
class EdiElement {
	private String name;
	boolean repeated;
	private final ArrayList<Object> entries = new ArrayList<>();
	private final ArrayList<Object> open = new ArrayList<>();

	void setName(String name) {
		this.name = name;
	}

	int valueCount() {
		return entries.size() + open.size();
	}

	void markRepeated() {
		repeated = true;
	}

	void addValue(String value) {
		open.add(value);
	}

	void addComposite(EdiComposite composite) {
		open.add(composite);
	}

	void endRepetition() {
		entries.add(open.size() == 1 ? open.get(0) : new ArrayList<>(open));
		open.clear();
	}

	/** name=entry~entry..., the values of one repetition joined by ':'. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name == null ? "" : name + "=");
		ArrayList<Object> all = new ArrayList<>(entries);
		all.addAll(open);
		for (int i = 0; i < all.size(); i++) {
			Object entry = all.get(i);
			sb.append(i > 0 ? "~" : "");
			if (entry instanceof ArrayList)
				for (int j = 0; j < ((ArrayList<?>) entry).size(); j++)
					sb.append(j > 0 ? ":" : "").append(((ArrayList<?>) entry).get(j));
			else
				sb.append(entry);
		}
		return sb.toString();
	}
}
