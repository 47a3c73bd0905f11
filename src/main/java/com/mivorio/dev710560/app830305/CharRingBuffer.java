/*
 * Keeps a fixed-size circular queue of chars in an array whose length is a power of two, so every
 * index wraps with a bitwise mask instead of a modulo. head marks the first character and size
 * counts the stored ones. Adding at either end when full overwrites the character at the opposite
 * end, and the endsWith methods compare the most recent characters against a pattern.
 */
package com.mivorio.dev710560.app830305;

import java.util.NoSuchElementException;

public final class CharRingBuffer {
    private final char[] buffer;
    private int mask;
    int size;
    private int head;

    /**
     * Capacities below 4 become 4, and others round up: 5 gives n=4, the shifts spread its high
     * bit into 7, and the capacity becomes 8, while 8 stays 8.
     */
    public CharRingBuffer(int capacity) {
        if (capacity < 4) {
            capacity = 4;
        }
        else {
            // Round up to the next power of two so indices can wrap with the mask
            int n = capacity - 1;
            n |= n >>> 1;
            n |= n >>> 2;
            n |= n >>> 4;
            n |= n >>> 8;
            n |= n >>> 16;
            capacity = n + 1;
        }
        this.buffer = new char[capacity];
        this.mask = this.buffer.length - 1;
    }

    public int remainingCapacity() {
        return this.buffer.length - this.size;
    }

    public void addFirst(char element) {
        // Masking turns head 0 minus 1 into the last slot, e.g. 7 with capacity 8; when the buffer
        // is full, that slot held the last character, which is overwritten while size stays the
        // same.
        head = (head - 1) & this.mask;
        buffer[head] = element;

        if (this.size != this.buffer.length) {
            this.size++;
        }
    }

    public boolean endsWith(CharSequence search) {
        if (this.size >= search.length()) {
            final int searchCount = search.length();
            int index = this.size - search.length();
            // ringIndex can pass the end of the array, but each access is masked: with capacity 8,
            // head 6 and size 4, a two-char search reads slots 0 and 1.
            int ringIndex = (head + index);

            for (int i = 0; i < searchCount; i++) {
                if (buffer[(ringIndex + i) & mask] != search.charAt(i)) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public boolean endsWithChars(char[] search) {
        if (this.size >= search.length) {
            final int searchCount = search.length;
            int index = this.size - search.length;
            int ringIndex = (head + index);

            for (int i = 0; i < searchCount; i++) {
                if (buffer[(ringIndex + i) & mask] != search[i]) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    public char removeFirst() {
        if (this.size == 0) {
            throw new NoSuchElementException();
        }

        char result = buffer[head];
        head = (head + 1) & mask;
        size--;

        return result;
    }

    public boolean addLast(char element) {
        // When the buffer is full, pos equals head, so the oldest char is overwritten and head
        // moves on to the next-oldest.
        int pos = (head + this.size) & this.mask;

        buffer[pos] = element;

        if (this.size == this.buffer.length) {
            head = (head + 1) & this.mask;
            return true;
        } else {
            this.size++;
            return true;
        }
    }

    public char peekFirst() {
        // An empty buffer yields char 0, which cannot be told apart from a stored zero char.
        return (this.size == 0) ? 0 : buffer[head];
    }

    public char peekLast() {
        return (this.size == 0) ? 0 : buffer[(head + this.size - 1) & mask];
    }

    @Override
    public String toString() {
        char[] out = new char[this.size];

        if (this.size > 0) {
            int tail = (head + this.size) & mask;

            if (head < tail) {
                // head is behind tail, copy the visible part
                System.arraycopy(this.buffer, head, out, 0, this.size);
            }
            else if (head == 0) {
                // The head is at the start of the buffer, so we can just copy
                System.arraycopy(this.buffer, 0, out, 0, this.size);
            }
            else if (head >= tail) {
                // We wrapped around the end, and must split the copy into two
                int secondCopyLength = buffer.length - head;

                // A full buffer also lands here because tail equals head; e.g. capacity 8, head 6
                // and size 4 give tail 2, so slots 6–7 are copied and then 0–1.
                System.arraycopy(this.buffer, head, out, 0, secondCopyLength);
                System.arraycopy(this.buffer, 0, out, secondCopyLength, tail);
            }
        }

        return new String(out);
    }
}
