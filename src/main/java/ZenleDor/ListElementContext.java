package ZenleDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a collector lists for the view named name, those the filters keep: its columns are the
 * rows' names in the order they first come.
 */
public class ListElementContext extends ListResultSet {
	public ListElementContext(String name, List<ResponseContext> rows, FilterSpec[] filters) {
		this(kept(rows, filters));
	}

	private ListElementContext(ArrayList<ResponseContext> rows) {
		super(columns(rows), rows);
	}

	private static ArrayList<ResponseContext> kept(List<ResponseContext> rows, FilterSpec[] filters) {
		ArrayList<ResponseContext> kept = new ArrayList<ResponseContext>();
		next: for (ResponseContext row : rows) {
			for (FilterSpec filter : filters)
				if (!filter.matches(row))
					continue next;
			kept.add(row);
		}
		return kept;
	}

	private static Column[] columns(List<ResponseContext> rows) {
		List<String> names = new ArrayList<String>();
		for (ResponseContext row : rows)
			for (String n : row.getNames())
				if (!names.contains(n))
					names.add(n);
		Column[] columns = new Column[names.size()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = new Column(i, names.get(i), java.sql.Types.VARCHAR);
		return columns;
	}
}
