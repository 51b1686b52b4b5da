package ZenleDor;

/**
 * Takes the cells of a CSV text, row by row.
 */
public interface CsvRowHandler {
	void addValue(String value);

	void endRow();
}
