package ZenleDor;

/**
 * The REST read operation under the name the import procedures call it by.
 */
public class MarketoReceiveData extends StatusRequest {
}
