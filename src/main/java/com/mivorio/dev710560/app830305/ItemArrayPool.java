/*
 * Supplies the pool with SparseItemArray instances sized by the capacity field and empties each
 * one when it is recycled.
 */
package com.mivorio.dev710560.app830305;

import android.support.v7.widget.RecyclerView;

public final class ItemArrayPool extends ObjectPool {
    public RecyclerView.AdapterDataObserver observer;
    private int capacity;

    @Override
    protected Object createObject() {
        return new SparseItemArray(this.capacity);
    }

    @Override
    protected void recycleObject(Object obj) {
        SparseItemArray array = (SparseItemArray)obj;

        if (array.items != null) {
            // Nulls each filled slot from the top down and leaves size at 0, so a reused array
            // reads as empty.
            while (array.size > 0) {
                array.items[--array.size] = null;
            }
        }
    }

    @Override
    protected Object[] newArray(int size) {
        return new SparseItemArray[size];
    }
}
