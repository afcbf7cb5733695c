package com.lorlavik.roro;

/**
 * The type that AudioCacheService implements.
 */
public interface AudioCacheCallback {
}
