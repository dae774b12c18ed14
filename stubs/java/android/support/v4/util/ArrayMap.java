// Stand-in for the support library's android.support.v4.util.ArrayMap (support-compat), which no
// registry here serves: only the members the project calls, handed on to android.util.ArrayMap
// (final, so held rather than extended).
package android.support.v4.util;

public class ArrayMap<K, V> {
    private final android.util.ArrayMap<K, V> map = new android.util.ArrayMap<>();

    public V get(Object key) {
        return map.get(key);
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }
}
