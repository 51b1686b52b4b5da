/*
 * Gives callers the list of Row objects held by an implementation.
 */
package ZenleDor;

import java.util.List;

public interface ResultListSource {

	public List<Row> getRows();

}
