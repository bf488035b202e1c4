/*
 * Map whose operations each forward to the LruMap method of the same name, holding the instance
 * lock for all but values, toString and the static touch.
 */
package arc.utils;

import archive.LruMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class LRUCache implements Map {

    static {
        new HashMap();
    }

    public synchronized int size() {
        return ((LruMap) null).size();
    }

    public synchronized boolean isEmpty() {
        return ((LruMap) null).isEmpty();
    }

    public synchronized boolean containsKey(Object key) {
        return ((LruMap) null).containsKey(key);
    }

    public synchronized boolean containsValue(Object value) {
        return ((LruMap) null).containsValue(value);
    }

    /**
     * Returns the previous value, if any
     */
    public synchronized Object put(Object key, Object value) {
        return ((LruMap) null).put(key, value);
    }

    public synchronized Object remove(Object key) {
        return ((LruMap) null).remove(key);
    }

    public synchronized void putAll(Map t) {
        ((LruMap) null).putAll(t);
    }

    public synchronized void clear() {
        ((LruMap) null).clear();
    }

    public synchronized Object get(Object key) {
        return ((LruMap) null).get(key);
    }

    /**
     * Returns a sorted TreeSet copy of the keys, built under the lock, so later map changes do not
     * show in it; keys that are not mutually comparable make the copy throw ClassCastException.
     */
    public synchronized Set keySet() {
        return new TreeSet(((LruMap) null).keySet());
    }

    /**
     * Caution - do not modify the values in the collection!
     */
    public Collection values() {
        // Unlike keySet and entrySet, takes no lock and returns the delegate's collection itself
        // rather than a copy.
        return ((LruMap) null).values();
    }

    /**
     * Caution - do not modify the values in the collection!
     */
    public synchronized Set entrySet() {
        // The new HashSet holds the same entry objects; only the set is fresh.
        return new HashSet(((LruMap) null).entrySet());
    }

    public static void touch(final LRUCache instance,
                             final Object key,
                             final Object value) {
    }

    @Override
    public String toString() {
        return ((LruMap) null).toString();
    }
}
