/*
 * Background worker that persists a registered cache map. It looks the map up in AudioCacheService
 * by the requested file name, writes it with AudioCacheMap.write into the private file of that
 * name, and reports SAVED or ERROR by local broadcast. It runs in the foreground while working.
 */
package com.melrevo.adlalirambemp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under EXTRA_FILENAME to the app's private file of that name, then
 * broadcasts SAVED or ERROR with EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	/**
	 * Differs from AudioCacheUpdater's id, so the two foreground notifications don't replace each
	 * other.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the services started with startForegroundService, on
	 * AudioCacheService's channel.
	 */
	static Notification notification(Context context)
	{
		return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Called at creation because a service started with startForegroundService has to call
		// startForeground soon after starting.
		startForeground(NOTIFICATION_ID, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String result = "ERROR";
		AudioCacheMap map = AudioCacheService.getMap(filename);
		// With no registered map, nothing is written and the broadcast says ERROR.
		if (map != null)
		{
			try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE))
			{
				map.write(out);
				result = "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
