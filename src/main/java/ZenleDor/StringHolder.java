package ZenleDor;

class StringHolder {
	private String value = "";

	public void clear() {
		value = "";
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
