package ZenleDor;

/**
 * A FROM item that is a query under an alias.
 */
public class DerivedTable extends ColumnKey {
	public DerivedTable(ColumnKey derived) {
		super(derived.getQuery(), derived.getAlias());
	}
}
