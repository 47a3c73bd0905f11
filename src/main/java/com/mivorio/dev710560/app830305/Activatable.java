/*
 * Declares an object that can be activated and asked whether it is.
 */
package com.mivorio.dev710560.app830305;

public interface Activatable {
    void activate();
    boolean isActive();
}
