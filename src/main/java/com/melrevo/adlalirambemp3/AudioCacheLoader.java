/*
 * Background worker that turns a saved cache file back into an in-memory map. It opens the private
 * file named in the request and reads it with AudioCacheMap.read. It registers the result with
 * AudioCacheService under that same name and reports the outcome by local broadcast, so the
 * broadcast's action suffix tells receivers which case happened.
 */
package com.melrevo.adlalirambemp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file EXTRA_FILENAME into a new AudioCacheMap and registers it under that
 * name, then broadcasts LOADED; FILE_NOT_FOUND or ERROR when it can't. Each echoes EXTRA_FILENAME
 * and EXTRA_MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result;
		try (InputStream in = openFileInput(filename))
		{
			// No removal listener is set, so entries evicted while reading past the default size
			// are dropped and their files deleted with no callback.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			map.read(in);
			// Registering only after a complete read keeps a half-filled map out of the service.
			AudioCacheService.registerMap(filename, map);
			result = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
				intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
