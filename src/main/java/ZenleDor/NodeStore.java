package ZenleDor;

import java.util.List;

public interface NodeStore extends SimpleMap<Key, RowSink> {
    RowSink put(Key key, RowSink value);

    RowSink get(Key key);

    boolean isEmpty();

    void putAll(List<Key> keys);

    /** The group row of a key (see SortedMergeCursor). */
    default Row getRow(Key key) {
        return get(key);
    }

    default void putRow(Key key, RowSink row) {
        put(key, row);
    }

    /** The values gathered under a key (see TreeParserFactory). */
    default RowSink getTree(Key key) {
        return get(key);
    }

    default void putTree(Key key, RowSink values) {
        put(key, values);
    }
}
