/*
 * Wraps a connection panel built from the given connection: init loads and activates it, and any
 * change of visibility disposes it.
 */
package ZenleDor;

public class ControlPanel extends BasePanel {
    private ConnectionPanel CP = null;
    private ConnectionInfo conn = null;

    public ControlPanel(Object connection, Object caller) {
        super(caller);
        // Any other object leaves conn null, and that null is still passed to the connection
        // panel.
        if (connection instanceof ConnectionInfo) {
            this.conn = (ConnectionInfo) connection;
        }

        this.CP = new ConnectionPanel(this.conn, caller);
    }

    @Override
    public void setVisible(boolean b) {
        // The panel is disposed on every call, including when showing.
        if (this.CP != null) {
            this.CP.dispose();
        }

        super.setVisible(b);
    }

    public void init() throws ProtocolException {
        this.applySettings();
    }

    private void applySettings() throws ProtocolException {
        this.CP.load();
        this.CP.setLoaded(true);
        this.CP.setActive(true);
    }
}
