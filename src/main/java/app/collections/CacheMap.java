/*
 * Extends WeakIterableMap with a private HashMap field and an empty constructor, and adds no
 * behaviour of its own.
 */
package app.collections;

import java.util.HashMap;

public class CacheMap extends WeakIterableMap {
    private HashMap cache = new HashMap();

    public CacheMap() {
    }
}
