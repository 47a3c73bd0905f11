package com.mivorio.dev710560.app830305;

import java.util.Arrays;

/** Helpers for hash codes. */
public final class Hashes {
    /** Folds the values' hash into the running hash, the way 23 * hash + value is folded. */
    public static int hash(int hash, Object... values) {
        return 23 * hash + Arrays.hashCode(values);
    }
}
