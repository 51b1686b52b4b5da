/*
 * A fixed table of seven collations. Each one pairs a name with its character set, a numeric id
 * and flags. The constructor is private, so the entries of ALL are the only instances.
 */
package ZenleDor;

/**
 * A collation as a MySQL-style INFORMATION_SCHEMA.COLLATIONS row lists it.
 */
public class Collation {
	/**
	 * The binary entry, each *_general_ci entry and latin1_swedish_ci are the defaults of their
	 * sets. Every entry is compiled and has sort length 1.
	 */
	public static final Collation[] ALL = {
			new Collation("utf8_general_ci", "utf8", 33, true, true, 1),
			new Collation("utf8_bin", "utf8", 83, false, true, 1),
			new Collation("utf8mb4_general_ci", "utf8mb4", 45, true, true, 1),
			new Collation("utf8mb4_bin", "utf8mb4", 46, false, true, 1),
			new Collation("latin1_swedish_ci", "latin1", 8, true, true, 1),
			new Collation("latin1_bin", "latin1", 47, false, true, 1),
			new Collation("binary", "binary", 63, true, true, 1) };

	private final String name;
	private final String characterSet;
	private final int id;
	private final boolean isDefault;
	private final boolean compiled;
	private final int sortLength;

	/**
	 * The arguments follow the column order of ALL's rows: name, set, id, default, compiled, sort
	 * length.
	 */
	private Collation(String name, String characterSet, int id, boolean isDefault, boolean compiled, int sortLength) {
		this.name = name;
		this.characterSet = characterSet;
		this.id = id;
		this.isDefault = isDefault;
		this.compiled = compiled;
		this.sortLength = sortLength;
	}

	public String getName() {
		return name;
	}

	public String getCharacterSet() {
		return characterSet;
	}

	public int getId() {
		return id;
	}

	/** True for the default collation of its character set. */
	public boolean isDefault() {
		return isDefault;
	}

	/** True when the collation is built into the server. */
	public boolean isCompiled() {
		return compiled;
	}

	public int getSortLength() {
		return sortLength;
	}
}
