/*
 * Gathers SOAP response content into a ResultBuilder. startHandling must run first: it initializes
 * from the request, adds the base columns, and creates the builder only if none exists. The text,
 * character and value callbacks pass content to that builder, and finishHandling gives it the
 * columns and parameters.
 */
package ZenleDor;

public class SoapResponseHandler extends ResponseHandlerBase {
  public ResultBuilder builder;
  
  public SoapResponseHandler() throws MarketoException {
  }
  
  @Override
  public void addText(String str) { builder.appendText(str); }
  
  @Override
  public void startHandling(AdoRequest req) throws MarketoException {
    initialize(req);
    columns.addAll(baseColumns);
    if (builder == null)
      builder = new ResultBuilder(req); 
  }
  
  @Override
  public void handleValue(Object obj) {
    // Null values and values that are not ResultItem instances are ignored.
    if (obj != null)
      if (obj instanceof ResultItem) {
        ResultField field = (ResultField)obj;
        builder.addField(field);
      }  
  }
  
  @Override
  public void finishHandling() throws MarketoException {
    builder.setColumns(columns);
    builder.setParams(params);
  }
  
  @Override
  public void addCharacters(char[] ch, int start, int length) throws Exception { builder.appendCharacters(ch, start, length); }
  
  @Override
  public void closeBuilder() throws MarketoException {
    if (builder != null)
      builder.close(); 
  }
}
