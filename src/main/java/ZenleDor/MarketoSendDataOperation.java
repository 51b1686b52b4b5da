package ZenleDor;

/**
 * The REST write operation under the name the import procedures call it by.
 */
public class MarketoSendDataOperation extends ImportRequest {
}
