package ZenleDor;

/**
 * A key rows are sorted by. While it is not read-only, it orders after the equal keys made before
 * it, so that a sorted map keeps a row per key; read-only, it compares by its values alone.
 */
public interface SortKey extends KeyList {
	void setReadOnly(boolean readOnly);
}
