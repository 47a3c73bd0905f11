package com.mivorio.dev710560.app830305;

/** Keeps released objects for reuse; subclasses say how objects are made, cleared and stored. */
public abstract class ObjectPool {
    private Object[] free;
    private int count;

    public Object acquire() {
        if (this.count == 0) {
            return createObject();
        }

        Object obj = this.free[--this.count];
        this.free[this.count] = null;
        return obj;
    }

    public void release(Object obj) {
        recycleObject(obj);

        if (this.free == null || this.count == this.free.length) {
            Object[] grown = newArray(Math.max(4, this.count * 2));
            if (this.free != null) {
                System.arraycopy(this.free, 0, grown, 0, this.count);
            }
            this.free = grown;
        }

        this.free[this.count++] = obj;
    }

    protected abstract Object createObject();

    protected abstract void recycleObject(Object obj);

    protected abstract Object[] newArray(int size);
}
