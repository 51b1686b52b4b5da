package ZenleDor;

/**
 * The response buffer (see ResponseBuffer) under the name the SOAP requests use.
 */
public class AttachmentBuffer extends ResponseBuffer {
}
