package ZenleDor;

import java.awt.Component;
import java.awt.Frame;

/**
 * The window of a panel, placed over the component that opened it (its caller) when there is one.
 */
class BasePanel extends Frame {
	BasePanel(Object caller) {
		setSize(400, 300);
		setLocationRelativeTo(caller instanceof Component ? (Component) caller : null);
	}
}
