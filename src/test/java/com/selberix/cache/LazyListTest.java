/*
 * Tests LazyList, which draws elements from an iterator feeder and passes each through a
 * conversion function, here upper-casing the strings. The tests cover fetching only as far as
 * needed, a list whose size comes from an initializer, serialization into a plain ArrayList,
 * giving the list a new feeder, and the ordinary List changes and lookups.
 */
package com.selberix.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LazyListTest {

    private static LazyList fed(String... values) {
        // Each call copies the values into a new list, so every LazyList has its own iterator.
        return new LazyList(new ArrayList(Arrays.asList(values)).iterator(), o -> ((String) o).toUpperCase());
    }

    @Test
    public void fetchesOnDemand() throws Exception {
        LazyList l = fed("a", "b", "c", "d");
        // get(2) fetches just as far as index 2, so A, B and C are loaded and D is not.
        assertEquals("C", l.get(2));
        assertEquals(3, l.loadedSize());
        assertFalse(l.isLoaded());
        // Comparing the whole list fetches the rest, after which it is fully loaded.
        assertEquals(Arrays.asList("A", "B", "C", "D"), l);
        assertTrue(l.isLoaded());
        assertEquals(4, l.size());

        // copied POJO lists take their elements, and the size, from the proxy's list
        LazyList chained = new LazyList();
        chained.setInitializer(Arrays.asList("p", "q"));
        // The size comes from the initializer while nothing has been loaded yet.
        assertEquals(2, chained.size());
        assertEquals(0, chained.loadedSize());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(fed("x"));
        Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // What is read back is a plain ArrayList holding the converted element.
        assertEquals(ArrayList.class, back.getClass());
        assertEquals(Arrays.asList("X"), back);
    }

    @Test
    public void refedOrEmptyLists() {
        LazyList l = fed("a", "b");
        l.fetchNext(2);
        // After the first feeder is used up, a new feeder is set and fetched from.
        l.setFeeder(Arrays.asList("c").iterator());
        l.fetchNext(1);
        // After the new feeder, index 0 holds C, so the A and B fetched before are not in front of
        // it.
        assertEquals("C", l.get(0));
        l.fetchNext(1);
        // Fetching past the end of the feeder throws nothing.
        l.fetchNext(1);
        assertTrue(fed().isEmpty());
        assertEquals(0, fed().toArray(new String[0]).length);
    }

    @Test
    public void changesAsAList() {
        List l = fed("a", "b", "c", "d");
        // Removal compares the converted values, so A and B go.
        l.removeAll(Arrays.asList("A", "B"));
        assertEquals(Arrays.asList("C", "D"), l);
        // Elements added directly are not converted: x and y stay lower case.
        l.addAll(0, Arrays.asList("x", "y"));
        assertEquals(Arrays.asList("x", "y", "C", "D"), l);
        assertEquals(3, l.lastIndexOf("D"));
        assertEquals(1, l.lastIndexOf("y"));
        try {
            // Four elements, so index 4 is out of range.
            l.get(4);
            fail();
        } catch (IndexOutOfBoundsException expected) {
        }
    }
}
