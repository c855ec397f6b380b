/*
 * Builds a map that keeps insertion order from pairs, using first as the key and second as the
 * value.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.NotificationEntry;

public abstract class MapBuilder {
    // Keeps the entries' order; a repeated key keeps its first place and takes the last value.
    public static Map<Object, Object> of(NotificationEntry... entries) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (NotificationEntry entry : entries) {
            // Example: (a,1), (b,2), (a,3) gives {a=3, b=2}.
            map.put(entry.first, entry.second);
        }
        return map;
    }
}
