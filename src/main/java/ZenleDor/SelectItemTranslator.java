package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the rows of select items that read no table: the rows given for them, else the one row
 * of the values the analyzer sorted as NoTableSelectListItem (null when there are none).
 */
public class SelectItemTranslator extends ClauseBuilder {
	private final TranslatorFactory factory;

	public SelectItemTranslator(TranslatorFactory factory, FromItemContext item, TypeInfo types) {
		super(item, ClauseType.NoTableSelectListItem);
		this.factory = factory;
	}

	@Override
	public TranslationResult build(ParameterSet parameters) throws Exception {
		TranslationResult given = super.build(parameters);
		List<Object> items = factory.analyzer.getClauses(ClauseType.NoTableSelectListItem);
		if (given != null || items == null || items.isEmpty())
			return given;
		Column[] columns = new Column[items.size()];
		ResponseContext row = new ResponseContext();
		for (int i = 0; i < columns.length; i++) {
			InputField field = (InputField) items.get(i);
			columns[i] = new Column(i, field.getSourceName(), java.sql.Types.VARCHAR);
			row.put(field.getSourceName(), field.evaluate().asString(null));
		}
		ArrayList<ResponseContext> rows = new ArrayList<ResponseContext>();
		rows.add(row);
		return new TranslationResult(new ListResultSet(columns, rows));
	}
}
