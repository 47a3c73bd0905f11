package com.mivorio.dev710560.app830305;

/** Encapsulates callback methods related to a cache */
public interface CacheCallbacks {
    interface CacheLoadListener {
        /**
         * Receives the key of a cache entry together with its resulting state.
         */
        void onItemLoaded(String key, CacheItem.CacheState state);
    }
}
