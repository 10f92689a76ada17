package app.ntfy;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * With accessOrder true, the least recently accessed entry is evicted. With false, the oldest
 * inserted one is.
 */
public final class BoundedLinkedMap<K, V> extends LinkedHashMap<K, V> {
    public BoundedLinkedMap(int initialCapacity, float loadFactor, boolean accessOrder) {
        super(initialCapacity, loadFactor, accessOrder);
    }

    // Evicts the eldest entry once the map holds more than 300 entries
    @Override
    public final boolean removeEldestEntry(Map.Entry<K, V> entry) {
        return size() > 300;
    }
}
