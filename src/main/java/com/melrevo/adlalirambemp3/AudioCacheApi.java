/*
 * Contract the cache service offers its bound clients: start, cancel or delete downloads by URL,
 * read and change each key's tracked state (status, progress, lock, path), switch to another cache
 * file or queue one for merging, and register a single listener for status changes.
 */
package com.melrevo.adlalirambemp3;

import android.app.PendingIntent;

import com.melrevo.adlalirambemp3.CacheItem.CacheStatus;

/**
 * What AudioCacheService hands to bound clients.
 */
public interface AudioCacheApi
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheStatus status);
	}

	boolean download(String url);

	boolean startDownload(String url, boolean shouldOverwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String url);

	boolean deleteCache(String url);

	String getCacheDirectory();

	boolean isTracked(String key);

	boolean isCached(String key);

	void setLocked(String key, boolean locked);

	void setProgress(String key, int progress);

	void setStatus(String key, CacheStatus status);

	void setStatus(String key, int progress, CacheStatus status);

	String getPath(String key);

	String getFileName(String key);

	CacheItem getCacheItem(String key);

	void switchCache(String file);

	void queueMergeAndDelete(String filename);

	void setStatusListener(StatusListener statusListener);
}
