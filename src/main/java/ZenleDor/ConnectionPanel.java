package ZenleDor;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.List;

/**
 * A dialog that lists the settings of a connection, as name=value lines.
 */
class ConnectionPanel extends java.awt.Dialog {
	private final Object conn;
	private final List settings = new List();
	private boolean loaded;

	ConnectionPanel(Object conn, Object caller) {
		super(caller instanceof Frame ? (Frame) caller : null, "Connection");
		this.conn = conn;
		add(settings, BorderLayout.CENTER);
	}

	/** Lists the connection's settings, once; a panel without a connection lists none. */
	void load() {
		if (loaded || !(conn instanceof ConnectionContext))
			return;
		ResponseContext properties = ((ConnectionContext) conn).getProperties();
		for (String name : properties.getNames())
			settings.add(name + "=" + properties.get(name));
		pack();
	}

	void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	void setActive(boolean active) {
		setEnabled(active);
	}
}
