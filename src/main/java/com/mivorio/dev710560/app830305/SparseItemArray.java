/*
 * Stores ArrayItems by index in an array of fixed capacity that is allocated on the first in-range
 * put. size stays one past the highest slot that received a non-null item.
 */
package com.mivorio.dev710560.app830305;

import java.util.Arrays;

public final class SparseItemArray implements ItemStore {
    ArrayItem[] items;
    int size;
    private int capacity;

    public SparseItemArray() {
        this(10);
    }

    public SparseItemArray(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public ArrayItem get(int index) {
        if ((index >= 0) && (index < this.size) && (this.items != null)) {
            return this.items[index];
        }

        return null;
    }

    @Override
    public void put(int index, ArrayItem item) {
        // Indexes that are negative or at least capacity are silently ignored instead of growing
        // the array.
        if (index < 0) {
            return;
        }

        if (index >= this.capacity) {
            return;
        }

        if (this.items == null) {
            this.items = new ArrayItem[this.capacity];
        }

        this.items[index] = item;

        // Update the size to account for our insertion
        if ((item != null) && (index >= this.size)) {
            this.size = index + 1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!this.getClass().equals(obj.getClass())) {
            return false;
        }

        SparseItemArray other = (SparseItemArray)obj;

        // Arrays.equals compares the whole backing arrays, including slots beyond size.
        return Ints.equal(this.size, other.size) && Arrays.equals(this.items, other.items);
    }

    @Override
    public int hashCode() {
        int hash = 37;
        hash = 23 * hash + this.size;
        hash = Hashes.hash(hash, (Object[])this.items);

        return hash;
    }

    @Override
    public String toString() {
        String out = this.getClass().getName() + "{";

        // items is non-null whenever size is above zero, since size only grows after a put has
        // allocated the array.
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                out += ", ";
            }

            if (this.items[i] == null) {
                out += i + ":null";
            }
            else {
                out = out + i + ":" + this.items[i].toString();
            }
        }

        out += "}";

        return out;
    }
}
