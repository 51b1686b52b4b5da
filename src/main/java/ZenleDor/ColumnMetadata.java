package ZenleDor;

/**
 * A column of a result: its place, name, label and java.sql.Types type.
 */
public abstract class ColumnMetadata extends ColumnInfo implements ColumnDescriptor {
	private final int index;
	private final String label;
	private final int dataType;

	protected ColumnMetadata(int index, String name, String label, int dataType) {
		super(new ResponseContext());
		row.put("ColumnName", name);
		this.index = index;
		this.label = label;
		this.dataType = dataType;
	}

	public int getIndex() {
		return index;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public int getType() {
		return dataType;
	}
}
