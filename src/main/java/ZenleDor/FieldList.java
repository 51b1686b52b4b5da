package ZenleDor;

import java.util.ArrayList;

/**
 * The parameters of a procedure action, in order (see ConnectionUtil.getFieldList).
 */
public class FieldList {
	final ArrayList<ParameterInfo> items = new ArrayList<>();

	public ArrayList<ParameterInfo> getItems() {
		return items;
	}
}
