/*
 * Mutable record of one cached URL, shared by reference between the cache map and its callers;
 * only the key is fixed after construction.
 */
package com.melrevo.adlalirambemp3;

/**
 * One URL in the audio cache: where its file is, how far its download got, and whether it is
 * locked against eviction.
 */
public class CacheItem
{
	public enum CacheStatus
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/**
	 * Matches the key the map stores the item under.
	 */
	public final String key;
	public String path;
	public CacheStatus status;
	public int progress;
	public boolean locked;

	public CacheItem(String key, String path, CacheStatus status, int progress, boolean locked)
	{
		this.key = key;
		this.path = path;
		this.status = status;
		this.progress = progress;
		this.locked = locked;
	}

	/**
	 * No key, no path, status READY.
	 */
	public static CacheItem empty()
	{
		return new CacheItem("", "", CacheStatus.READY, 0, false);
	}
}
