package ZenleDor;

import java.util.Vector;

/**
 * A set of attributes: one relative name of a distinguished name.
 */
class AttributeSet {
	Vector attributes = new Vector();
}
