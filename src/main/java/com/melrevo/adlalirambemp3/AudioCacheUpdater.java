/*
 * Background worker that records one finished download into a named cache file. It uses the map
 * AudioCacheService has registered for that name, or reads the file into a fresh map. It then
 * updates the key's entry, rewrites the whole file and broadcasts the result, running in the
 * foreground with the saver's notification.
 */
package com.melrevo.adlalirambemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.melrevo.adlalirambemp3.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * EXTRA_KEY as downloaded at EXTRA_PATH in the file's registered map, else in what the file holds,
 * and saves the file. Broadcasts SAVED with the request's extras, or ERROR with EXTRA_KEY.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any other action is ignored and nothing is broadcast.
		if (!"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		// The file name comes from this extra, not from EXTRA_FILENAME.
		String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
		Intent broadcast = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
		try
		{
			AudioCacheMap map = AudioCacheService.getMap(filename);
			if (map == null)
			{
				// A fresh map gets no removal or status listener.
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try (InputStream in = openFileInput(filename))
				{
					map.read(in);
				}
				catch (FileNotFoundException e)
				{
					// nothing saved yet: the file starts with this entry
				}
			}
			map.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
			// The lock keeps the downloaded entry from being evicted by later puts.
			map.setLocked(key, true);
			map.setStatus(key, CacheStatus.DOWNLOADED);
			try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE))
			{
				map.write(out);
			}
			broadcast = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
			// SAVED carries all of the request's extras; ERROR carries only EXTRA_KEY, added
			// below.
			broadcast.putExtras(intent);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_KEY, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
