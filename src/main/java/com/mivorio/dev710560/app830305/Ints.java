package com.mivorio.dev710560.app830305;

/** Helpers for int values. */
public final class Ints {
    public static boolean equal(int a, int b) {
        return a == b;
    }
}
