package com.mivorio.dev710560.app830305;

/** A pool of reusable objects; subclasses say how objects are made, cleared and stored. */
public abstract class ObjectPool {
    protected abstract Object createObject();

    protected abstract void recycleObject(Object obj);

    protected abstract Object[] newArray(int size);
}
