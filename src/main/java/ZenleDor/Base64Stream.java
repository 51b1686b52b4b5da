package ZenleDor;

import java.io.InputStream;

/**
 * Reads the stream it wraps as MIME base64.
 */
class Base64Stream extends ConvertingInputStream {
	Base64Stream(InputStream in) {
		super(in);
	}
}
