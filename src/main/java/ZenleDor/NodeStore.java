package ZenleDor;

import java.util.List;

public interface NodeStore extends SimpleMap<Key, RowSink> {
    void put(Key key, RowSink value);

    RowSink get(Key key);

    boolean isEmpty();

    void putAll(List<Key> keys);
}
