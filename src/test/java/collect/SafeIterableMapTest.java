/*
 * Tests SafeIterableMap's linked entries and its iterators. An iterator that is active while
 * entries are removed carries on from where it was, a descending one walks from tail to head, and
 * a forward one reaches entries linked after it ran out. Equality, hashCode and toString follow
 * insertion order. Entries are linked by hand at the tail instead of through a put.
 */
package collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Iterator;
import java.util.Map;

public class SafeIterableMapTest {

    /** Links an entry at the tail, as a caller of the map does. */
    private static SafeIterableMap.Entry<String, Integer> link(SafeIterableMap<String, Integer> map, String key, int value) {
        SafeIterableMap.Entry<String, Integer> entry = new SafeIterableMap.Entry<>(key, value);
        // An empty map has a null tail, so the first entry becomes head and tail at once. Later
        // entries get both links so removal can unhook them from either side.
        if (map.tail == null) {
            map.head = entry;
        } else {
            map.tail.next = entry;
            entry.previous = map.tail;
        }
        map.tail = entry;
        // size is bumped here because nothing else counts entries linked by hand.
        map.size++;
        return entry;
    }

    /**
     * Each character becomes a key, valued by its 1-based position: "abc" gives a=1, b=2, c=3.
     */
    private static SafeIterableMap<String, Integer> map(String keys) {
        SafeIterableMap<String, Integer> map = new SafeIterableMap<>();
        for (int i = 0; i < keys.length(); i++) {
            link(map, keys.substring(i, i + 1), i + 1);
        }
        return map;
    }

    private static String key(Object entry) {
        return ((Map.Entry<?, ?>) entry).getKey().toString();
    }

    @Test
    public void iteratorGoesOnThroughRemovals() {
        SafeIterableMap<String, Integer> map = map("abcd");
        Iterator<Map.Entry<String, Integer>> it = map.iterator();
        assertEquals("a", key(it.next()));
        // The iterator still yields b and then d after the entry it just returned and the entry
        // after its next one are removed: removed entries are skipped, not replayed.
        assertEquals(Integer.valueOf(1), map.remove("a"));
        assertEquals("b", key(it.next()));
        map.remove("c");
        assertEquals("d", key(it.next()));
        assertFalse(it.hasNext());
        assertEquals("[b=2, d=4]", map.toString());
        assertEquals(2, map.size);

        map = map("abc");
        it = map.iterator();
        it.next();
        // Removing the tail while the iterator sits on a leaves b as both the next entry and the
        // new tail, linked straight to the head.
        map.remove("c");
        assertEquals("b", key(it.next()));
        assertFalse(it.hasNext());
        assertSame(map.head.next, map.tail);

        map = map("ab");
        it = map.iterator();
        it.next();
        map.remove("b");
        assertFalse(it.hasNext());

        map = map("a");
        it = map.iterator();
        // Removing the only entry before any next call clears both ends, and the iterator reports
        // nothing left.
        map.remove("a");
        assertFalse(it.hasNext());
        assertNull(map.head);
        assertNull(map.tail);

        map = map("ab");
        // Removing a missing key returns null and leaves size and order unchanged.
        assertNull(map.remove("z"));
        assertEquals(2, map.size);
        assertEquals("[a=1, b=2]", map.toString());
    }

    @Test
    public void descendingIteratorWalksBackAndKeepsItsPlace() {
        SafeIterableMap<String, Integer> map = map("abcd");
        SafeIterableMap.DescendingIterator<String, Integer> it = new SafeIterableMap.DescendingIterator<>(map.tail, map.head);
        // The hand-built iterator is put into iterators alongside the map's own. It yields d, then
        // skips the removed c to reach b, and ends once a is gone.
        map.iterators.put(it, Boolean.FALSE);
        assertEquals("d", key(it.next()));
        map.remove("c");
        assertEquals("b", key(it.next()));
        map.remove("a");
        assertFalse(it.hasNext());
    }

    @Test
    public void forwardIteratorReachesNewEntriesAndStepsBackOnRemoval() {
        SafeIterableMap<String, Integer> map = map("ab");
        SafeIterableMap<String, Integer>.ForwardIterator it = map.new ForwardIterator();
        map.iterators.put(it, Boolean.FALSE);
        assertEquals("a", key(it.next()));
        map.remove("a");
        assertEquals("b", key(it.next()));
        assertFalse(it.hasNext());
        link(map, "c", 3);
        assertTrue(it.hasNext());
        assertEquals("c", key(it.next()));
        map.remove("c");
        // Removing the entry the iterator stands on moves current back to its predecessor, here
        // the head, so the newly linked d is still reached.
        assertSame(map.head, it.current);
        link(map, "d", 4);
        assertEquals("d", key(it.next()));
        assertFalse(it.hasNext());
    }

    @Test
    public void equalityFollowsOrderAndSize() {
        SafeIterableMap<String, Integer> ab = map("ab");
        assertEquals(ab, map("ab"));
        assertEquals(ab.hashCode(), map("ab").hashCode());
        SafeIterableMap<String, Integer> ba = new SafeIterableMap<>();
        link(ba, "b", 2);
        link(ba, "a", 1);
        // The same entries in another order are unequal, and so are maps of different sizes.
        assertNotEquals(ab, ba);
        assertNotEquals(ab, map("a"));
        assertEquals("[a=1, b=2]", ab.toString());
    }
}
