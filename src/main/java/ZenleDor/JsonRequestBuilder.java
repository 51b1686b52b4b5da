package ZenleDor;

/** The JSON writer under the name StatusRequest uses. */
public class JsonRequestBuilder extends JsonBuilder {
}
