/*
 * Checks SparseItemArray's bounds and equality through put, get, equals and hashCode, using two
 * anonymous ArrayItem instances as values.
 */
package com.mivorio.dev710560.app830305;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class SparseItemArrayTest {
    private final ArrayItem one = new ArrayItem() { };
    private final ArrayItem two = new ArrayItem() { };

    @Test
    public void putOutsideTheCapacityIsIgnored() {
        SparseItemArray array = new SparseItemArray(2);
        // With a capacity of 2, only indexes 0 and 1 are valid, so -1 and 2 are dropped without an
        // exception and the array still equals a fresh one.
        array.put(-1, one);
        array.put(2, one);
        assertNull(array.get(2));
        assertEquals(new SparseItemArray(2), array);

        array.put(1, two);
        assertSame(two, array.get(1));
        assertNull(array.get(0));
    }

    @Test
    public void equalWhenTheSameItemsStandAtTheSameIndexes() {
        SparseItemArray a = new SparseItemArray(3);
        SparseItemArray b = new SparseItemArray(3);
        a.put(0, one);
        a.put(2, two);
        b.put(2, two);
        // Same capacity, but b lacks the item at index 0, so the two differ until it is added.
        assertNotEquals(a, b);

        b.put(0, one);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }
}
