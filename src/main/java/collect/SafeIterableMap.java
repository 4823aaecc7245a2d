/*
 * Keeps key-value entries in a doubly linked list from head to tail, and lets entries be removed
 * while iterators walk it. Each iterator made by iterator() is recorded in a weak map. remove()
 * tells every recorded iterator about the entry before unlinking it, so each iterator can move its
 * own position and end bound while the entry's links are still intact. Lookup is a linear scan by
 * key equality. Equality, hash code and text form are all built by walking an ascending iterator.
 */
package collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * LinkedList, which pretends to be a map and supports modifications during iterations. It is NOT thread safe.
 */
public class SafeIterableMap<K, V> implements Iterable<Map.Entry<K, V>> {
    /**
     * First entry, or null when the list is empty; remove() moves it to the removed entry's
     * successor.
     */
    public Entry<K, V> head;
    /**
     * Last entry, used as the end bound of each new ascending iterator; remove() moves it to the
     * removed entry's predecessor.
     */
    public Entry<K, V> tail;
    //avoid memory leak
    public WeakHashMap<SupportRemove<K, V>, Boolean> iterators = new WeakHashMap<>();
    /**
     * Count of linked entries; remove() lowers it only when the key was found, and equals()
     * compares it before walking.
     */
    public int size = 0;

    /**
     * Walks from head along next links, starting before the first entry; after the end, next()
     * returns null instead of throwing.
     */
    public final class ForwardIterator implements Iterator, SupportRemove<K, V> {
        public Entry<K, V> current;
        public boolean atStart = true;

        @Override
        public final boolean hasNext() {
            if (this.atStart) {
                return SafeIterableMap.this.head != null;
            }
            Entry<K, V> entry = this.current;
            // After the first call, more entries remain only if the entry last returned has a
            // successor; a null current means the walk has ended.
            return entry != null && entry.next != null;
        }

        @Override
        public final Object next() {
            Entry<K, V> entry = null;
            if (this.atStart) {
                this.atStart = false;
                entry = SafeIterableMap.this.head;
            } else {
                if (this.current != null) {
                    entry = this.current.next;
                }
            }
            this.current = entry;
            return this.current;
        }

        @Override
        public final void supportRemove(Entry<K, V> entry) {
            // When the removed entry is the head, it has no predecessor, so atStart is set again
            // and next() re-reads head, which by then is the removed entry's successor.
            if (entry == this.current) {
                // step back so that next() returns the entry after the removed one
                this.atStart = (this.current = this.current.previous) == null;
            }
        }
    }

    /**
     * Base for bounded walks: nextEntry is what next() returns and last is where the walk stops;
     * subclasses choose the direction through stepForward and stepBack.
     */
    public abstract static class EntryIterator<K, V> implements Iterator, SupportRemove<K, V> {
        public Entry<K, V> last; // end
        public Entry<K, V> nextEntry; // current

        /**
         * The first argument is the starting entry and the second the final one; with an empty
         * list both are null, so hasNext() is false at once.
         */
        public EntryIterator(Entry<K, V> entry, Entry<K, V> entry1) {
            this.last = entry1;
            this.nextEntry = entry;
        }

        @Override
        public final boolean hasNext() {
            return this.nextEntry != null;
        }

        @Override
        public final Object next() {
            Entry<K, V> entry = this.nextEntry;
            // The walk ends once the returned entry is the end bound or no bound remains: with
            // entries A, B, C and last C, the calls return A, B, C and then hasNext() is false.
            this.nextEntry = entry != this.last && this.last != null ? stepForward(entry) : null;
            return entry;
        }

        /**
         * remove() calls this while the removed entry is still linked, so stepBack and stepForward
         * still see its neighbours.
         */
        @Override
        public final void supportRemove(Entry<K, V> entry) {
            // Removing the only entry still to be visited ends the walk; both fields become null,
            // so the later checks match nothing.
            if (this.last == entry && entry == this.nextEntry) {
                this.nextEntry = null;
                this.last = null;
            }
            if (this.last == entry) {
                // Pulls the end bound back one step: in A, B, C with last C, removing C makes B
                // the bound.
                this.last = stepBack(entry);
            }
            if (this.nextEntry == entry) {
                // Skips past the removed entry unless it was the bound: in A, B, C with next B and
                // last C, removing B makes C next.
                this.nextEntry = entry != this.last && this.last != null ? stepForward(entry) : null;
            }
        }

        /**
         * Moves one step against this walk's direction; used only to pull back the end bound.
         */
        public abstract Entry<K, V> stepBack(Entry<K, V> entry);

        public abstract Entry<K, V> stepForward(Entry<K, V> entry);
    }

    /**
     * Walks head to tail by following next links.
     */
    public static final class AscendingIterator<K, V> extends EntryIterator<K, V> {
        public AscendingIterator(Entry<K, V> entry, Entry<K, V> entry2) {
            super(entry, entry2);
        }

        @Override
        public final Entry<K, V> stepForward(Entry<K, V> entry) {
            return entry.next;
        }

        @Override
        public final Entry<K, V> stepBack(Entry<K, V> entry) {
            return entry.previous;
        }
    }

    /**
     * Walks tail to head: stepForward follows previous links and stepBack follows next links, so
     * its start argument is the later entry and its end argument the earlier one.
     */
    public final static class DescendingIterator<K, V> extends EntryIterator<K, V> {
        public DescendingIterator(Entry<K, V> entry, Entry<K, V> entry2) { super(entry, entry2); }

        @Override
        public final Entry<K, V> stepBack(Entry<K, V> entry) {
            return entry.next;
        }

        @Override
        public final Entry<K, V> stepForward(Entry<K, V> entry) {
            return entry.previous;
        }

    }

    /**
     * Key and value are fixed at construction; next and previous are the list links.
     */
    public static final class Entry<K, V> implements Map.Entry<K, V> {
        public final V value;
        public final K key;
        public Entry<K, V> next;
        public Entry<K, V> previous;

        public Entry(K k, V v) {
            this.key = k;
            this.value = v;
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Entry)) {
                return false;
            }
            Entry entry = (Entry) obj;
            // Equal when key and value are both equal by equals(); links are not compared, so
            // entries with the same pair are equal even at different list positions.
            return this.key.equals(entry.key) && this.value.equals(entry.value);
        }
        @Override
        public final K getKey() {
            return this.key;
        }
        @Override
        public final V getValue() {
            return this.value;
        }

        @Override
        public final int hashCode() {
            // XOR of the key and value hashes, consistent with equals() above.
            return this.key.hashCode() ^ this.value.hashCode();
        }
        @Override
        public final V setValue(V v) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }
        @Override
        public final String toString() {
            return this.key + "=" + this.value;
        }
    }

    /**
     * Lets remove() notify an iterator about an entry before that entry is unlinked.
     */
    public interface SupportRemove<K, V> {
        void supportRemove(Entry<K, V> entry);
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof SafeIterableMap)) {
            return false;
        }
        SafeIterableMap that = (SafeIterableMap) other;
        // Maps are equal only when sizes match and entries match pair by pair in head-to-tail
        // order, so the same pairs in a different order are not equal.
        if (this.size != that.size) {
            return false;
        }
        // Both walks come from iterator(), so each call registers two iterators in the weak map
        // until they become unreachable.
        Iterator thisIterator = iterator();
        Iterator thatIterator = that.iterator();
        while (thisIterator.hasNext() && thatIterator.hasNext()) {
            Map.Entry thisEntry = (Map.Entry) thisIterator.next();
            Object thatNext = thatIterator.next();
            if ((thisEntry == null && thatNext != null) || (thisEntry != null && !thisEntry.equals(thatNext))) {
                return false;
            }
        }
        // make sure both are at end
        return !thisIterator.hasNext() && !thatIterator.hasNext();
    }

    /**
     * Linear scan from head using each entry key's equals(); returns the first match, or null when
     * none matches.
     */
    public Entry<K, V> find(K k) {
        Entry<K, V> entry = this.head;
        while (entry != null && !entry.key.equals(k)) {
            entry = entry.next;
        }
        return entry;
    }

    @Override
    public final int hashCode() {
        int result = 0;
        Iterator it = iterator();
        // Sum of the entry hashes, which does not depend on order; maps that equals() accepts
        // therefore always get the same value.
        while (it.hasNext()) { result += ((Map.Entry) it.next()).hashCode(); }
        return result;
    }

    @Override
    public final Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator<K, V> iterator = new AscendingIterator<>(this.head, this.tail);
        // The value is unused; the weak map acts as a set that lets the iterator be collected once
        // the caller drops it.
        this.iterators.put(iterator, Boolean.FALSE);
        return iterator;
    }

    public V remove(K k) {
        Entry<K, V> entry = find(k);
        if (entry == null) {
            return null;
        }
        this.size--;
        // Iterators are notified before unlinking so they can still follow the removed entry's
        // next and previous links.
        if (!this.iterators.isEmpty()) {
            for (SupportRemove<K, V> supportRemove : this.iterators.keySet()) {
                supportRemove.supportRemove(entry);
            }
        }
        // A missing predecessor means the entry was the head, and a missing successor means it was
        // the tail; removing the only entry clears both.
        Entry<K, V> entry2 = entry.previous;
        Entry<K, V> entry3 = entry.next;
        if (entry2 != null) {
            entry2.next = entry3;
        } else {
            this.head = entry3;
        }
        if (entry3 != null) {
            entry3.previous = entry2;
        } else {
            this.tail = entry2;
        }
        // The removed entry keeps no links, so walking from it reaches nothing.
        entry.next = null;
        entry.previous = null;
        return entry.value;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            // Produces text such as [a=1, b=2], with a separator only between entries.
            stringBuilder.append(((Map.Entry) it.next()).toString());
            if (it.hasNext()) {
                stringBuilder.append(", ");
            }
        }
        stringBuilder.append("]");
        return stringBuilder.toString();
    }
}
