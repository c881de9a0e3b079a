/*
 * Delegates every Map operation to the map given to the constructor and adds valuesAsList, a List
 * view of the values that supports reading and iterator remove but not add or set. The view has no
 * storage of its own. Each position is reached by walking the wrapped map's entrySet iterator, so
 * the list order is that iterator's order and later reads see changes to the map. ValueList builds
 * its iterators through the overridable createValueListIterator, and each iterator tracks its
 * position in idx to decide whether it can move forward or must restart from the first entry.
 */
package com.selberix.cache;

import java.util.AbstractSequentialList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

public class WrapperMap implements Map {
    private Map map;
    private List values;

    public WrapperMap(Map map) {
        this.map = map;
        this.values = null;
    }

    public int hashCode() {
        return map.hashCode();
    }

    public Object put(Object key, Object value) {
        return map.put(key, value);
    }

    public boolean equals(Object o) {
        return map.equals(o);
    }

    public Object get(Object key) {
        return map.get(key);
    }

    public Collection values() {
        return map.values();
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    public Object remove(Object key) {
        return map.remove(key);
    }

    public Set keySet() {
        return map.keySet();
    }

    public Set entrySet() {
        return map.entrySet();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    public void putAll(Map map) {
        this.map.putAll(map);
    }


    /**
     * The view is built on the first call and then cached, so repeated calls return the same
     * object.
     */
    public List valuesAsList() {
        if (values == null) {
            values = new ValueList();
        }
        return values;
    }

    protected Object getInternal() {
        return map;
    }

    public String toString() {
        return "xxx";
    }

    protected class ValueList extends AbstractSequentialList {
        private ValueListIterator getIterator;

        public ValueList() {
            getIterator = createValueListIterator(0);
        }

        public Object get(int index) {
            // Each get call positions a new iterator at index, so changes made to the map
            // between calls are seen.
            getIterator = createValueListIterator(index);
            return getIterator.next();
        }

        public ListIterator listIterator(int i) {
            return createValueListIterator(i);
        }

        public int size() {
            return WrapperMap.this.size();
        }

        public boolean contains(Object value) {
            return WrapperMap.this.containsValue(value);
        }

    }

    protected ValueListIterator createValueListIterator(int index) {
        return new ValueListIterator(index);
    }

    protected class ValueListIterator implements ListIterator {

        /**
         * Holds the index of the element last returned by next; -1 means nothing has been consumed
         * yet.
         */
        private int idx = -1;
        private Iterator entryIterator;

        public ValueListIterator(int index) {
            entryIterator = entrySet().iterator();
            jump(index);
        }

        protected void jump(int index) {
            // The entry iterator only moves forward, so a target at or before the current element
            // needs a fresh iterator. Example: constructed with index 3, idx starts at -1, the
            // loop skips entries 0, 1 and 2 and leaves idx at 2, so next returns entry 3. Jumping
            // back to 1 from there restarts and skips only entry 0.
            if (idx > index - 1) {
                entryIterator = entrySet().iterator();
                idx = -1;
            }
            for (int i = idx + 1; i < index; i++) {
                entryIterator.next();
            }
            idx = index - 1;
        }

        public boolean hasNext() {
            return entryIterator.hasNext();
        }

        public Object next() {
            idx++;
            return ((Map.Entry) entryIterator.next()).getValue();
        }

        public void remove() {
            entryIterator.remove();
        }

        public int nextIndex() {
            return idx + 1;
        }

        public int previousIndex() {
            return idx - 1;
        }

        public boolean hasPrevious() {
            return idx > 0;
        }

        public Object previous() {
            // After next has returned the element at index 3, idx is 3; jump(2) repositions so
            // that the following next returns the element at index 2 and leaves idx at 2.
            jump(idx - 1);
            return next();
        }

        public void add(Object o) {
            throw new UnsupportedOperationException("Method add() is not implemented.");
        }

        public void set(Object o) {
            throw new UnsupportedOperationException("Method set() is not implemented.");
        }

    }
}
