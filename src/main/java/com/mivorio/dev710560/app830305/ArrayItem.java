package com.mivorio.dev710560.app830305;

/** An item kept in an ItemStore. */
public interface ArrayItem {
}
