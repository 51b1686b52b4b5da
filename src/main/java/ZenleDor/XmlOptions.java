package ZenleDor;

/**
 * Options of an XmlBuilder, which writes with the defaults only.
 */
public class XmlOptions {
	public XmlOptions(Object settings) {
	}
}
