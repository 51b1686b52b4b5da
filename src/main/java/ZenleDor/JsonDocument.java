package ZenleDor;

/** The JSON writer under the name EmailUpdateOperation uses. */
public class JsonDocument extends JsonBuilder {
}
