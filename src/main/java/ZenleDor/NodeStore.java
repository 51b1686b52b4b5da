package ZenleDor;

import java.util.List;

public interface NodeStore extends SimpleMap<Key, RowSink> {
    RowSink put(Key key, RowSink value);

    RowSink get(Key key);

    boolean isEmpty();

    void putAll(List<Key> keys);
}
