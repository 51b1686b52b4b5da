/*
 * Describes a parameter either fully, with display name, description, type, format, default and
 * secret flag, or, through the two shorter constructors, by kind, procedure name and position.
 * Every instance reports VARCHAR text of length 2000, with precision equal to length and scale 0,
 * and getTypeName maps that type through TypeMapper.
 */
package ZenleDor;

class ParameterInfo {

	
	/**
	 * Fields
	 */	
	
	private String name;
	private String displayName;
	/**
	 * When set, the display name gains a trailing "*".
	 */
	private boolean secret = false;
	private String description;
	/**
	 * String stays only for the shorter constructors; the full constructor overwrites it with the
	 * caller's value.
	 */
	private Class<?> valueType = String.class;
	private String format;
	private Object defaultValue;
	private Object value;
	/** 1 an input of a procedure, 6 a column of its result (see ConnectionUtil.getFieldList). */
	private int kind;
	
	
	
	/**
	 * Public Methods
	 */
	
	public String getName() {
		return this.name;
	}
	
	
	
	public String getDisplayName() {
		// Falls back to the name when the display name is blank; example: name "code", no display
		// name and secret set gives "code*".
		if (StringUtils.isBlank(this.displayName)) {
			if (this.secret) {
				return this.name + "*";
			}
			return this.name;
		}
		if (this.secret) {
			return this.displayName + "*";
		}
		return this.displayName;
	}
	
	
	
	public String getDescription() {
		return this.description;
	}
	
	
	
	public Class<?> getValueType() {
		return this.valueType;
	}
	
	
	
	public String getFormat() {
		return this.format;
	}
	
	
	
	public Object getValue() {
		// A null value reads as the default and stores it, so setting null brings the default back
		// on the next read.
		if (this.value == null && this.defaultValue != null) {
			this.value = this.defaultValue;
		}
		return this.value;
	}
	
	
	
	public void setValue(Object value) {
		this.value = value;
	}
	
	
	
	public boolean isSecret() {
		return this.secret;
	}
	
	
	
	
	 /**
	  * Constructors
	  */
	
	public ParameterInfo(String name, String displayName, String description, Class<?> valueType, String format, Object defaultValue, boolean isSecure) {
		super();
		this.name = name;
		this.displayName = displayName;
		this.description = description;
		this.valueType = valueType;
		this.format = format;
		this.defaultValue = defaultValue;
		this.secret = isSecure;
	}

	
	
	public ParameterInfo(String name, int kind) {
		this.name = name;
		this.kind = kind;
	}

	/** A parameter of a procedure at its 1-based position; procedures take and give text. */
	public ParameterInfo(String procName, String name, int position, int kind) {
		// Name and kind go through the two-argument constructor; secret stays false and the value
		// type stays String.
		this(name, kind);
		this.procName = procName;
		this.position = position;
	}

	public int getKind() {
		return this.kind;
	}

	private String procName;
	private int position;

	public String getProcName() {
		return this.procName;
	}

	public int getPosition() {
		return this.position;
	}

	public int getDataType() {
		return java.sql.Types.VARCHAR;
	}

	public String getTypeName() {
		return TypeMapper.mapType(getDataType());
	}

	/** Text of no stated length is read as VARCHAR(2000). */
	public int getLength() {
		return 2000;
	}

	public int getPrecision() {
		// Precision follows getLength, so an override of the length changes both.
		return getLength();
	}

	public int getScale() {
		return 0;
	}
}
