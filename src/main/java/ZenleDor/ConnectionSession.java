package ZenleDor;

import java.util.Hashtable;

/**
 * Objects kept for the HTTP exchanges of one request (see ConnectionUtil.getSession).
 */
public class ConnectionSession {
	final Hashtable<String, Object> attributes = new Hashtable<>();
}
