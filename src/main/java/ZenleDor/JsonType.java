package ZenleDor;

/** The JSON value types under the name MarketoFileInsert uses. */
public class JsonType extends JsonValueType {
}
