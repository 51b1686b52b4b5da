/*
 * Integer list built on the generic object list.
 */
package ZenleDor;

class IntList extends ObjectList {
    public int getIntAt(int index) {
        // Unboxes the stored Integer, so a null item throws NullPointerException.
        return (Integer) this.items.get(index);
    }

    public boolean containsValue(int value) {
        // A linear scan that returns true at the first match.
        for(int k = 0; k < this.count(); ++k) {
            if (this.getIntAt(k) == value) {
                return true;
            }
        }

        return false;
    }
}
