/*
 * A growable, synchronized list of byte arrays with no members of its own.
 */
package ZenleDor;

import java.util.Vector;

class NameList extends Vector<byte[]> {
}
