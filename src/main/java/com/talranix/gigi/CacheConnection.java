package com.talranix.gigi;

/**
 * The type under which the screens hold the bound AudioCacheService.
 */
public interface CacheConnection {
}
