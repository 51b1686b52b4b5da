package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of statement nodes, e.g. the columns of a record to write.
 */
public class ArgumentList<T> extends ArrayList<T> {
	public List<T> getItems() {
		return this;
	}
}
