/*
 * Turns CSV cells, delivered one at a time through addValue and closed by endRow, into rows of the
 * request's output. The first row is treated as the header: each header name is lower-cased,
 * optionally renamed through the attribute metadata, and mapped to its position in the output's
 * column map. Each later row is copied into the output values, with the text "null" becoming null.
 * For activities, the JSON in the attributes column is then spread into extra columns before the
 * row is pushed.
 */
package ZenleDor;

import java.util.HashMap;
import java.util.Vector;

public class CsvRecordParser implements CsvRowHandler {
	private AdoRequest context;
	private AttributeMetadata config;
	/**
	 * Counts the rows ended so far, so zero means the header row is still being handled.
	 */
	private int callCount = 0;
	private String type;
	private Vector<String> rowValues = new Vector<String>();
	/**
	 * This is the output's own column map, from getColumns, so names added here (including
	 * attribute columns) become output columns, each mapped to its position.
	 */
	private HashMap columnIndex;
	/**
	 * Stays -1 unless the type is activities and the header has an attributes column, which turns
	 * attribute expansion off.
	 */
	int attributeIndex = -1;

	public CsvRecordParser(final AdoRequest context, final AttributeMetadata config) throws MarketoException {
		this.context = context;
		this.config = config;
		this.type = context.getParam("Type").toLowerCase();
	}

	@Override
	public void addValue(final String value) {
		this.rowValues.add(value);
	}

	@Override
	public void endRow() {

		// the first row holds the column headers
		if (this.callCount == 0) {

			try {

				this.initColumnIndex();

				// A header with an errors column marks the request as failed, and the attributes
				// column is then not looked up.
				if (columnIndex.get("errors") != null) {
					context.setParam("hasErrorOccurredInCSV", "true");
				} else {
					if (type.toLowerCase().equals("activities")) {
						if (this.columnIndex.containsKey("attributes")) {
							this.attributeIndex = ((Integer) this.columnIndex.get("attributes"));
						}
					}
				}
			} catch (MarketoException ignored) {
			}

		} else {
			try {
				this.fillRow();
			} catch (MarketoException ignored) {
			}
		}

		// Cells gather in rowValues until endRow, so each row starts with an empty vector.
		this.rowValues = new Vector<>();
		this.callCount += 1;
	}

	private void fillRow() throws MarketoException {
		Vector rowVector = this.context.getOutput().getValues();

		rowVector.clear();
		// Pads with nulls up to the current column count, so a short row leaves its trailing
		// columns null. The count includes attribute columns added by earlier rows.
		rowVector.setSize(this.columnIndex.size());
		for (int loop = 0; loop < this.rowValues.size(); loop++) {
			rowVector.set(loop, this.rowValues.get(loop).equals("null") ? null : this.rowValues.get(loop));
		}

		parseAttributes(rowVector);

		this.context.pushRow();
	}

	// Expands the JSON attributes column into one column per attribute.
	private void parseAttributes(final Vector rowVector) throws MarketoException {
		if ((this.attributeIndex < 0) || (this.attributeIndex >= this.rowValues.size())) {
			return;
		}

		// An empty or "null" attributes cell adds no columns.
		if ((StringUtils.isEmpty(this.rowValues.get(this.attributeIndex)))
				|| (this.rowValues.get(this.attributeIndex).equals("null"))) {
			return;
		}

		try {

			JsonReader parserJSON = new JsonReader();
			parserJSON.setBuildTree(true);
			parserJSON.config("StringProcessingOptions=3");
			parserJSON.setInput(this.rowValues.get(this.attributeIndex));

			parserJSON.parse();
			parserJSON.setXPath("/");

			for (int loop = 0; loop < parserJSON.getChildCount(); loop++) {
				String attributeName = parserJSON.getChildName(loop);
				// Spaces are removed and the name is lower-cased like the header's, so "Lead Score"
				// becomes the column "leadscore".
				String attributeNameFixed = StringUtils.replace(attributeName, " ", "").toLowerCase();

				String attributeValue = null;

				// When the attribute has children at this path, their values are joined with
				// commas, so two children a and b give "a,b". Otherwise the value at position loop
				// under /json is read.
				parserJSON.setXPath("/json/" + attributeName + "[]");
				if (parserJSON.getChildCount() > 0) {
					StringBuilder attributeSB = new StringBuilder();

					for (int loop2 = 0; loop2 < parserJSON.getChildCount(); loop2++) {
						if (attributeSB.toString().length() != 0) {
							attributeSB.append(",");
						}
						attributeSB.append(parserJSON.getChildValue(loop2));
					}
					attributeValue = attributeSB.toString();
				} else {
					parserJSON.setXPath("/json");

					if (parserJSON.getChildValue(loop).equals("null")) {
						attributeValue = null;
					} else {
						attributeValue = parserJSON.getChildValue(loop);
					}
				}

				// For a new attribute, the row is first padded with nulls to the column count, and
				// the name then maps to the next position. With 5 columns and a row of 5, it
				// becomes column 5.
				if (!this.columnIndex.containsKey(attributeNameFixed)) {
					while (this.columnIndex.size() > rowVector.size()) {
						rowVector.add(null);
					}

					this.columnIndex.put(attributeNameFixed, Integer.valueOf(rowVector.size()));
					rowVector.add(attributeValue);
				} else {
					rowVector.setElementAt(attributeValue, ((Integer) this.columnIndex.get(attributeNameFixed)));
				}

				// Resets the path so the next getChildName and the loop test read the top-level
				// attributes again.
				parserJSON.setXPath("/json");
			}

		} catch (Exception jsonEx) {
			// endRow discards this exception, so that row is never pushed.
			throw new MarketoException("BulkExports", "Unable to parse attribute data: " + this.rowValues.get(attributeIndex));
		}
	}

	private void initColumnIndex() throws MarketoException {
		// The index is built only once, so only the first header row counts.
		if (this.columnIndex != null) {
			return;
		}

		this.columnIndex = this.context.getOutput().getColumns();
		this.columnIndex.clear();
		for (int loop = 0; loop < this.rowValues.size(); loop++) {
			this.columnIndex.put(mapColumnName(this.rowValues.get(loop).toLowerCase()),
					Integer.valueOf(loop));
		}
	}

	private String mapColumnName(final String columnName) throws MarketoException {
		String newColumnName = columnName;

		if (this.config != null) {
			for (int loop2 = 0; loop2 < this.config.getAttributes().length; loop2++) {
				// A header name that matches an attribute's other:xpath property, ignoring case,
				// is replaced by that attribute's name in lower case. A later match overrides an
				// earlier one, and a name with no match stays as it is.
				if (StringUtils.equalsIgnoreCase(this.config.getAttribute(loop2).getProperty("other:xpath"), columnName)) {
					newColumnName = this.config.getAttribute(loop2).getName().toLowerCase();
				}

			}

		}

		return newColumnName;
	}
}
