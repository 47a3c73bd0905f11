package com.mivorio.dev710560.app830305;

/**
 * Something that can be cancelled
 */
public interface Cancelable {
    /**
     * Matches AsyncTask.cancel(boolean), so AsyncTask subclasses such as MetadataTask satisfy it
     * by inheritance.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
