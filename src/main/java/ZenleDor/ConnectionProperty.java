/*
 * Gives ConfigRequest's parsed "Name=value" setting the reader names hasName, getInt and
 * getString.
 */
package ZenleDor;

/**
 * A setting of a BaseReceiver.
 */
public class ConnectionProperty extends ConfigRequest {
	public ConnectionProperty(String setting) {
		super(setting);
	}

	public boolean hasName(String name) {
		return is(name);
	}

	public int getInt() {
		return intValue();
	}

	public String getString() {
		return stringValue();
	}
}
