/*
 * Receives a new CacheItem status together with the URI it belongs to.
 */
package com.zalmerex.walispesialramdhan;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
