/*
 * A TreeMap whose keys are ordered by KeyList.compareWith under the QueryContext given to the
 * constructor. Its contents are exposed through the SimpleMap keys and values methods.
 */
package ZenleDor;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeMap;

class ComparatorTreeMap <K extends KeyList, V> extends TreeMap<K, V>
    implements SimpleMap<K, V>
{
    public static class KeyComparator <K extends KeyList> implements Comparator
    {


        public int compareKeys(K k1, K k2)
        {
            // Two null keys compare equal. A null first key against a non-null second gives a
            // large negative value, so nulls sort first. A non-null first key delegates to
            // compareWith, even when the second key is null.
            return k1 != null ? k1.compareWith(k2, keyOrder) : k2 == null ? 0 : -2147483647;
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            return compareKeys((K)o1, (K)o2);
        }

        private QueryContext keyOrder;

        public KeyComparator(QueryContext sortOrder)
        {
            keyOrder = sortOrder;
        }
    }


    public ComparatorTreeMap(QueryContext sortOrder)
    {
        super(new KeyComparator(sortOrder));
    }

    @Override
    public Collection<K> keys()
    {
        return super.keySet();
    }

    @Override
    public Collection<V> values()
    {
        return super.values();
    }
}
