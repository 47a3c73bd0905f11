/*
 * Declares indexed get and put access to ArrayItem values.
 */
package com.mivorio.dev710560.app830305;

public interface ItemStore {
    ArrayItem get(int index);
    void put(int index, ArrayItem item);
}
