package ZenleDor;

import java.util.ArrayList;

/**
 * Where a segment stands in an EDI document (/Interchange, /FunctionalGroup ... and its name),
 * with the elements it holds; toString gives "/Interchange/ISA[ISA01=00~01]".
 */
class EdiPath {
	final ArrayList<String> parts = new ArrayList<>();
	final ArrayList<EdiElement> elements = new ArrayList<>();

	void addPart(String part) {
		parts.add(part);
	}

	void addElement(EdiElement element) {
		elements.add(element);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.join("/", parts));
		for (EdiElement element : elements)
			sb.append('[').append(element).append(']');
		return sb.toString();
	}
}
