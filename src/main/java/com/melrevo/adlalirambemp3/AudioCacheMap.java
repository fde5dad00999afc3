/*
 * Holds the per-URL cache state in access order and persists it. Setters create entries on demand,
 * and every insertion runs the eviction pass in put, which deletes each evicted item's file and
 * reports it to removalListener. Status changes go to statusListener after the lock is released,
 * and write and read move the whole map through a binary stream.
 */
package com.melrevo.adlalirambemp3;

import android.net.Uri;
import android.os.Environment;

import com.melrevo.adlalirambemp3.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * URL -> CacheItem, least recently used first. Past maxSize entries the least recent unlocked item
 * is dropped and its file deleted. The saver, loader and updater use it on their worker threads,
 * so every method holds the map's lock.
 */
public class AudioCacheMap
{
	public interface RemovalListener
	{
		void onRemoved(String key, String path, boolean deleted);
	}

	/**
	 * Built with maxSize 0, so every put evicts all unlocked entries except the one just added.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public AudioCacheApi.StatusListener statusListener;
	public RemovalListener removalListener;
	private final int maxSize;
	/**
	 * Access order: get and put move a key to the end, so iteration starts at the least recently
	 * used entry; containsKey does not change the order.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, RemovalListener removalListener)
	{
		this.maxSize = maxSize;
		this.removalListener = removalListener;
	}

	public synchronized boolean containsKey(String key)
	{
		return items.containsKey(key);
	}

	public synchronized boolean isTracked(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * CacheItem.empty() when the key is absent.
	 */
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// The returned empty item is not stored, so changing it never reaches the map.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheStatus getStatus(String key)
	{
		return getItem(key).status;
	}

	public void setStatus(String key, CacheStatus status)
	{
		synchronized (this)
		{
			item(key).status = status;
		}
		// The listener is called outside the lock so it can't hold up other threads using the map.
		notifyStatus(key, status);
	}

	public void setStatus(String key, int progress, CacheStatus status)
	{
		synchronized (this)
		{
			CacheItem item = item(key);
			item.progress = progress;
			item.status = status;
		}
		notifyStatus(key, status);
	}

	public synchronized void setProgress(String key, int progress)
	{
		item(key).progress = progress;
	}

	public synchronized void setLocked(String key, boolean locked)
	{
		item(key).locked = locked;
	}

	/**
	 * "" when the key has no path.
	 */
	public synchronized String getPath(String key)
	{
		return getItem(key).path;
	}

	public synchronized void setPath(String key, String path)
	{
		item(key).path = path;
	}

	/**
	 * A file in getDirectory() named after the URL's last path segment.
	 */
	public String generatePath(String url)
	{
		// Two URLs ending in the same segment get the same file; a URL with no path segment gives
		// a null child and the File constructor throws NullPointerException.
		return new File(getDirectory(), Uri.parse(url).getLastPathSegment()).getPath();
	}

	public String getFileName(String key)
	{
		return new File(getPath(key)).getName();
	}

	/**
	 * The folder downloads go to: the device's public Music directory.
	 */
	public String getDirectory()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
	}

	/**
	 * Takes in the entries of other that this map lacks; its own entries are kept.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		List<CacheItem> others;
		synchronized (other)
		{
			// The other map is copied under its own lock, and that lock is released before this
			// map's lock is taken, so the two locks are never held together.
			others = new ArrayList<>(other.items.values());
		}
		synchronized (this)
		{
			for (CacheItem item : others)
			{
				if (!items.containsKey(item.key))
				{
					// Copies go through put, so they may evict this map's unlocked entries once
					// the total passes maxSize.
					put(new CacheItem(item.key, item.path, item.status, item.progress, item.locked));
				}
			}
		}
	}

	/**
	 * Writes the entries, least recent first.
	 */
	public synchronized void write(OutputStream stream) throws IOException
	{
		DataOutputStream out = new DataOutputStream(stream);
		// Entry count first, then per entry key, path, status name, progress and locked flag; read
		// must consume them in the same order.
		out.writeInt(items.size());
		for (CacheItem item : items.values())
		{
			out.writeUTF(item.key);
			out.writeUTF(item.path);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeBoolean(item.locked);
		}
		out.flush();
	}

	/**
	 * Reads entries written by write() into this map.
	 */
	public synchronized void read(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		for (int count = in.readInt(); count > 0; count--)
		{
			String key = in.readUTF();
			String path = in.readUTF();
			String status = in.readUTF();
			try
			{
				// Entries are put in file order, so recency is kept, but a file holding more
				// unlocked entries than maxSize evicts the earliest ones and deletes their files.
				put(new CacheItem(key, path, CacheStatus.valueOf(status), in.readInt(), in.readBoolean()));
			}
			catch (IllegalArgumentException e)
			{
				throw new IOException("unknown cache status " + status, e);
			}
		}
	}

	/**
	 * The entry of key, made when absent.
	 */
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			// A new entry starts unlocked, READY, at progress 0 and without a path, and its put
			// may evict others.
			item = new CacheItem(key, "", CacheStatus.READY, 0, false);
			put(item);
		}
		return item;
	}

	private void put(CacheItem item)
	{
		items.put(item.key, item);
		Iterator<CacheItem> iterator = items.values().iterator();
		// Example with maxSize 2 holding locked A and unlocked B: putting C makes size 3, A is
		// skipped, B is removed, and size is back to 2. If every older entry is locked, the map
		// stays above maxSize.
		while ((items.size() > maxSize) && iterator.hasNext())
		{
			CacheItem eldest = iterator.next();
			if (!eldest.locked && (eldest != item))
			{
				iterator.remove();
				File file = new File(eldest.path);
				// A file that is already missing counts as deleted.
				boolean deleted = file.delete() || !file.exists();
				if (removalListener != null)
				{
					removalListener.onRemoved(eldest.key, eldest.path, deleted);
				}
			}
		}
	}

	private void notifyStatus(String key, CacheStatus status)
	{
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}
}
