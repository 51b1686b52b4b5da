/*
 * Entity reader whose only behaviour is handing its configuration to EntityReaderBase.
 */
package ZenleDor;

class MarketoRestEntityReader extends EntityReaderBase<RecordType, QueryType, CursorType> implements EntityReader {

  public MarketoRestEntityReader(RestConfig config) {
    super(config);
  }
}
