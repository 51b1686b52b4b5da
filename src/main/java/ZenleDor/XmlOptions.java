package ZenleDor;

/**
 * Options of an XmlBuilder; null settings are the defaults.
 */
public class XmlOptions {
	final Object settings;

	public XmlOptions(Object settings) {
		this.settings = settings;
	}
}
