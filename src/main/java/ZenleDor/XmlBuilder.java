/*
 * Writes one table definition as an XML string. setKey and setColumns store the inputs, then build
 * streams a table element with one empty column element per list entry. setKey must be called
 * before build, and null attribute values are left out.
 */
package ZenleDor;

import java.io.StringWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a table definition: {@code <table catalog schema name><column name size scale type
 * typename nullable/>...</table>}.
 */
public class XmlBuilder {
	private ColumnKey key;
	/**
	 * Starts empty, so a build without setColumns writes a table element with no columns.
	 */
	private ArgumentList<ArgumentItem> columns = new ArgumentList<>();

	public static XmlBuilder create() {
		return new XmlBuilder();
	}

	/** The table is written with the default options. */
	public void setOptions(XmlOptions options) {
	}

	public void setKey(ColumnKey key) {
		this.key = key;
	}

	public void setColumns(ArgumentList<ArgumentItem> columns) {
		this.columns = columns;
	}

	public String build() throws XMLStreamException {
		StringWriter out = new StringWriter();
		XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		xml.writeStartElement("table");
		attribute(xml, "catalog", key.getCatalog());
		attribute(xml, "schema", key.getSchema());
		attribute(xml, "name", key.getTableName());
		for (ArgumentItem column : columns) {
			// Attributes written right after writeEmptyElement belong to this self-closing column
			// element.
			xml.writeEmptyElement("column");
			attribute(xml, "name", column.name);
			attribute(xml, "size", column.size);
			attribute(xml, "scale", column.scale);
			attribute(xml, "type", column.type);
			attribute(xml, "typename", column.typeName);
			// String.valueOf never returns null, so nullable is written on every column.
			attribute(xml, "nullable", String.valueOf(column.nullable));
		}
		xml.writeEndElement();
		xml.close();
		return out.toString();
	}

	private static void attribute(XMLStreamWriter xml, String name, String value) throws XMLStreamException {
		if (value != null)
			xml.writeAttribute(name, value);
	}
}
