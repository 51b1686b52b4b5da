/*
 * An ordered list of parameters that can be looked up by name or alias.
 */
package ZenleDor;

import java.util.Vector;

public class ParameterList {
    private Vector<Parameter> items = new Vector<>();

    public ParameterList add(Parameter item) {
        this.items.add(item);
        // Returns the list itself so calls can be chained.
        return this;
    }

    public Vector<Parameter> getItems() {
        // The live vector is returned, so changes made through it affect this list.
        return this.items;
    }

    public boolean hasItem(String itemKey) {
        // The key is normalized, but each stored name and alias is compared as it is. The first
        // item matching either one wins.
        itemKey = StringUtils.normalize(itemKey);
        for (Parameter item : this.items) {
            if (itemKey.equals(item.getName()) || itemKey.equals(item.getAlias())) {
                return true;
            }
        }

        return false;
    }

    public Parameter findItem(String itemKey) {
        itemKey = StringUtils.normalize(itemKey);
        for (Parameter item : this.items) {
            if (itemKey.equals(item.getName()) || itemKey.equals(item.getAlias())) {
                return item;
            }
        }

        return null;
    }
}
