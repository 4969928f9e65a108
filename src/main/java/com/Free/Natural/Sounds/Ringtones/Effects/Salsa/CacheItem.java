package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

/**
 * One cached URL: where its file is, whether it has been downloaded, and how far its download got.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public int progress;
    public Status status = Status.READY;

    public static CacheItem empty() { return new CacheItem(); }
}
