/*
 * IntentService that downloads one file per request on its single worker thread and reports each
 * stage by local broadcast. Cancellation works through shared state: onStartCommand runs on the
 * main thread as each intent arrives, so a CANCEL records its time in cancelTimes before queued
 * work runs. The worker checks that map before starting, after each chunk and after the copy,
 * matching requests and cancels by URL and EXTRA_TIMESTAMP.
 */
package com.melrevo.adlalirambemp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP, one request at a time, and broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each with the request's extras. CANCEL is
 * acted on at once in onStartCommand: it stops the running download of its URL and skips queued
 * ones requested before it.
 */
public class FileDownloader extends IntentService
{
	private static final String ACTION_CANCEL = "com.example.audioplayer.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.example.audioplayer.FileDownloader.broadcast.";
	private static final String EXTRA_TIMESTAMP = "com.example.audioplayer.extra.TIMESTAMP";

	/**
	 * URL -> time of its latest CANCEL; written on the main thread, read by the worker.
	 */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			if (url != null)
			{
				// A cancel without a timestamp uses the current time, so it stops every earlier
				// request of that URL.
				cancelTimes.put(url, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// CANCEL intents still reach the worker queue and are dropped here.
		if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		if (isCancelled(intent))
		{
			broadcast(intent, "CANCELLED");
			return;
		}
		// Without EXTRA_OVERWRITE, an existing file is reported as downloaded with no network
		// access.
		if (!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && file.exists())
		{
			broadcast(intent, "DOWNLOADED");
			return;
		}
		broadcast(intent, "DOWNLOADING");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = intent.getStringExtra("com.example.audioplayer.extra.ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status of 400 or more is reported as an error with code and message, and the
			// body is not read.
			if (code >= 400)
			{
				broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES");
			if ((contentType != null) && (unacceptable != null))
			{
				for (String type : unacceptable)
				{
					// A prefix match, so an entry "text/" rejects "text/html; charset=utf-8".
					if (contentType.startsWith(type))
					{
						broadcastError(intent, "Unacceptable content type " + contentType);
						return;
					}
				}
			}
			// -1 when the server sends no length; it is passed along as is in each PROGRESS.
			long total = connection.getContentLengthLong();
			long bytes = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) >= 0; )
				{
					// Checked before writing, so a chunk read after a cancel is never written.
					if (isCancelled(intent))
					{
						break;
					}
					out.write(buffer, 0, n);
					bytes += n;
					Intent progress = broadcastIntent(intent, "PROGRESS");
					progress.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, bytes);
					progress.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
					LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
				}
			}
			if (isCancelled(intent))
			{
				// The partly written file is removed so a later request without overwrite won't
				// take it as complete.
				file.delete();
				broadcast(intent, "CANCELLED");
				return;
			}
			broadcast(intent, "DOWNLOADED");
		}
		catch (IOException e)
		{
			// Any I/O failure deletes the file at the path, even when it failed before writing
			// began.
			file.delete();
			broadcastError(intent, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	/**
	 * True when a CANCEL for the request's URL came after the request.
	 */
	private boolean isCancelled(Intent intent)
	{
		Long cancelTime = cancelTimes.get(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
		// Example: a request stamped 1000 is cancelled by a CANCEL stamped 1000 or later, not by
		// one stamped 999. A request without a stamp counts as 0, so any recorded cancel of its
		// URL stops it.
		return (cancelTime != null) && (cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0L));
	}

	private Intent broadcastIntent(Intent request, String name)
	{
		Intent broadcast = new Intent(BROADCAST_PREFIX + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every broadcast echoes all of the request's extras, so each one can be matched to its
		// request.
		broadcast.putExtras(request);
		return broadcast;
	}

	private void broadcast(Intent request, String name)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, name));
	}

	private void broadcastError(Intent request, String message)
	{
		Intent error = broadcastIntent(request, "ERROR");
		error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		LocalBroadcastManager.getInstance(this).sendBroadcast(error);
	}
}
