/*
 * Checks CharRingBuffer's wrap-around at small capacities, where a few adds and removes carry the
 * head and tail past the end of the array.
 */
package com.mivorio.dev710560.app830305;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CharRingBufferTest {
    @Test
    public void wrapsAroundTheEndOfItsArray() {
        CharRingBuffer buffer = new CharRingBuffer(4);
        buffer.addLast('a');
        buffer.addLast('b');
        buffer.addLast('c');
        assertEquals('a', buffer.removeFirst());
        assertEquals('b', buffer.removeFirst());
        buffer.addLast('d');
        buffer.addLast('e');
        // After two removals and two adds the buffer holds c, d and e, so addFirst fills the slot
        // before the head and no capacity remains.
        buffer.addFirst('b');
        assertEquals("bcde", buffer.toString());
        assertEquals(0, buffer.remainingCapacity());
        assertEquals('b', buffer.peekFirst());
        assertEquals('e', buffer.peekLast());
    }

    @Test
    public void overwritesTheOtherEndWhenFull() {
        CharRingBuffer buffer = new CharRingBuffer(3);
        for (char c : "abcdef".toCharArray()) {
            // addLast returns true even once the buffer is full, because it overwrites the oldest
            // chars.
            assertTrue(buffer.addLast(c));
        }
        assertEquals("cdef", buffer.toString());
        buffer.addFirst('x');
        // Adding at the front of a full buffer drops the char at the back, here 'f'.
        assertEquals("xcde", buffer.toString());
    }

    @Test
    public void endsWithLooksAcrossTheWrap() {
        CharRingBuffer buffer = new CharRingBuffer(8);
        // Ten chars overflow the capacity, so the head has wrapped and the opening chars are
        // overwritten.
        for (char c : "<html>\r\n\r\n".toCharArray()) {
            buffer.addLast(c);
        }
        assertTrue(buffer.endsWith("\r\n\r\n"));
        assertTrue(buffer.endsWithChars("ml>\r\n\r\n".toCharArray()));
        assertFalse(buffer.endsWith("\n\r\n\r"));
        // Fails because '<' and the chars after it were overwritten, not because the text differs.
        assertFalse(buffer.endsWith("<html>\r\n\r\n"));
        // The empty suffix always matches.
        assertTrue(buffer.endsWith(""));
    }
}
