/*
 * Tracks every iterator it hands out in a WeakHashMap keyed by the iterator. Because the keys are
 * weak, that tracking does not keep an iterator alive once callers drop it. Both iterator kinds
 * report no elements: hasNext is false and next returns null. count starts at 0 and nothing in
 * this class changes it, so size() returns 0. equals and toString both walk the map through
 * iterator(), so each call also registers one more tracked iterator.
 */
package app.collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class WeakIterableMap implements Iterable {
    /**
     * The Boolean value is always false here; only the weak key matters.
     */
    private WeakHashMap iterators = new WeakHashMap();
    private int count = 0;

    public WeakIterableMap() {
    }

    public Map.Entry first() {
        return null;
    }

    public WeakIterableMap.EntryIterator newIterator() {
        WeakIterableMap.EntryIterator iterator = this.new EntryIterator();
        this.iterators.put(iterator, Boolean.valueOf(false));
        return iterator;
    }

    /**
     * Compares the sizes first, then walks both maps in lockstep and compares them entry by entry.
     */
    public boolean equals(Object other) {
        if(other == this) {
            return true;
        } else if(!(other instanceof WeakIterableMap)) {
            return false;
        } else {
            WeakIterableMap otherMap = (WeakIterableMap)other;
            if(this.size() != otherMap.size()) {
                return false;
            } else {
                Iterator iterator = this.iterator();
                Iterator otherIterator = otherMap.iterator();

                while(iterator.hasNext() && otherIterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();
                    Object otherEntry = otherIterator.next();
                    // A null entry matches only a null entry; otherwise Map.Entry.equals decides.
                    if(entry == null && otherEntry != null || entry != null && !entry.equals(otherEntry)) {
                        return false;
                    }
                }

                // Returns true only when both walks run out at the same time, so an extra trailing
                // entry on either side makes the maps unequal.
                return !iterator.hasNext() && !otherIterator.hasNext();
            }
        }
    }

    public Iterator iterator() {
        // Created with both the end and start entries null, then registered in the weak tracking
        // map like newIterator's result.
        WeakIterableMap.NodeIterator iterator = new WeakIterableMap.NodeIterator((Entry)null, (Entry)null);
        this.iterators.put(iterator, Boolean.valueOf(false));
        return iterator;
    }

    public int size() {
        return this.count;
    }

    /**
     * Joins each entry's toString inside brackets. For example, entries a=1 and b=2 give "[a=1,
     * b=2]", and an empty walk gives "[]".
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        Iterator iterator = this.iterator();

        while(iterator.hasNext()) {
            builder.append(((Map.Entry)iterator.next()).toString());
            // The separator goes only between entries, so the last entry has no trailing comma.
            if(iterator.hasNext()) {
                builder.append(", ");
            }
        }

        builder.append("]");
        return builder.toString();
    }

    /**
     * Takes end and start entries but keeps neither of them. Its next() calls currentNode, which
     * returns null, and next itself also returns null.
     */
    private abstract static class BaseIterator implements Iterator {
        BaseIterator(WeakIterableMap.Entry end, WeakIterableMap.Entry start) {

        }

        private WeakIterableMap.Entry currentNode() {
            return null;
        }

        public boolean hasNext() {
            return false;
        }

        public Map.Entry next() {
            this.currentNode();
            return null;
        }
    }

    abstract static class Entry implements Map.Entry {
    }

    /**
     * A non-static inner class, so it must be created through an instance, as in this.new
     * EntryIterator(). The first flag is cleared on the first next() call.
     */
    private class EntryIterator implements Iterator {
        private boolean first;

        private EntryIterator() {
            this.first = true;
        }

        public Map.Entry next() {
            if (this.first) {
                this.first = false;
            }
            return null;
        }

        public boolean hasNext() {
            return false;
        }
    }

    static class NodeIterator extends BaseIterator {
        NodeIterator(WeakIterableMap.Entry end, WeakIterableMap.Entry start) {
            super(end, start);
        }
    }
}
