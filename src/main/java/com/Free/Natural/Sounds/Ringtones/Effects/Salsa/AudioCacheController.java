/*
 * Declares the calls a client makes to look up and update cache entries by source URL, and a
 * StatusListener that receives each entry's new status along with its URL.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheController {
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean hasItem(String fromUri);
    CacheItem getItem(String fromUri);
    String getItemFilename(String fromUri);
    void setItemFlag(String fromUri, boolean flag);
    void setItemProgress(String fromUri, int progress);
    void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status);
    void setItemStatus(String fromUri, CacheItem.Status status);
}
