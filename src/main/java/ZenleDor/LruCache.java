/*
 * Keeps up to capacity key/value pairs in two parallel vectors, with the most recently used pair
 * at index 0 and the least recently used at the end. Every read and write locks on keys, so the
 * two vectors stay aligned.
 */
package ZenleDor;

import java.util.Vector;

public class LruCache <K,V>
{
    public LruCache()
    {
        this(20);
    }

    public LruCache(int capacity)
    {
        this.capacity = capacity;
        keys = new Vector(capacity);
        values = new Vector(capacity);
    }

    public boolean containsKey(K key)
    {
        boolean flag;
        synchronized(keys)
        {
            flag = keys.contains(key);
        }
        return flag;
    }

    /**
     * Moves the found pair to the front, making it the last to be evicted. A key that is not
     * present throws.
     */
    public V getAndTouch(K key)
        throws OperationException
    {
        V value;
        synchronized(keys)
        {
            int valueIndex = keys.indexOf(key);
            if(valueIndex < 0)
                throw new OperationException("LRUCache", "Invalid key.");
            value = values.get(valueIndex);
            keys.remove(valueIndex);
            values.remove(valueIndex);
            keys.insertElementAt(key, 0);
            values.insertElementAt(value, 0);
        }
        return value;
    }

    /**
     * An existing key is moved to the front with its new value. Otherwise, when the cache is full,
     * the last pair is evicted. Example: with capacity 2, putting a, b, c leaves [c, b].
     */
    public void put(K key, V value)
    {
        synchronized(keys)
        {
            int valueIndex = keys.indexOf(key);
            if(valueIndex >= 0)
            {
                keys.remove(valueIndex);
                values.remove(valueIndex);
            } else
            if(keys.size() == capacity)
            {
                keys.remove(keys.size() - 1);
                values.remove(values.size() - 1);
            }
            keys.insertElementAt(key, 0);
            values.insertElementAt(value, 0);
        }
    }

    public boolean tryGet(K key, V retval[])
        throws OperationException
    {
        if(retval == null || retval.length < 1)
            throw new OperationException("LRUCache", "No space to return value.");
        // The unlocked check returns early for absent keys. It is repeated under the lock because
        // the key can be removed in between. The lock is reentrant, so the nested calls do not
        // block.
        if(!containsKey(key))
            return false;
        synchronized(keys)
        {
            if(!containsKey(key))
                return false;
            retval[0] = getAndTouch(key);
        }
        return true;
    }

    private Vector <K> keys;
    private Vector <V> values;
    private int capacity;
}
