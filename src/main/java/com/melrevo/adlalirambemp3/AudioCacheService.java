/*
 * Runs an Android service that keeps an in-memory audio cache map, keyed by download URL, and
 * drives separate loader, saver, updater and downloader services through intents and local
 * broadcasts. Requests arrive either as start-command intents or through the AudioCacheApi methods
 * exposed by binding. Four inner receivers take the worker results, update the shared state
 * (current map, pending URLs, in-flight load and save names, foreground count), and rebroadcast
 * AudioCache events to the app. Maps are kept by cache file name in a static registry, so a loaded
 * or merged map can replace the current one. Change and save timestamps decide whether a save is
 * started when downloads end or the service is destroyed.
 */
package com.melrevo.adlalirambemp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.melrevo.adlalirambemp3.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves the same operations two ways: onStartCommand reads intents, and onBind returns a binder
 * over this object as AudioCacheApi. Both paths act on the single current map held in cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Receives results from the saver service. A result counts only when its filename equals
	 * savingFilename, so a result for any other name is ignored. Each accepted outcome clears
	 * savingFilename and then starts the load, if any, that was waiting in pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename))
				{
					// Setting lastSaveTime to the time the save started makes hasUnsavedChanges()
					// false until the next status change, one made during the save included.
					AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
					AudioCacheService.this.broadcastSaved(filename);
					// startSave refuses a name equal to savingFilename, so this reset is what lets
					// the same file be saved again.
					AudioCacheService.this.savingFilename = "";
					if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0))
					{
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename))
				{
					// Unlike SAVED, a cancel leaves lastSaveTime unchanged, so hasUnsavedChanges
					// stays true and the next saveIfChanged tries again.
					AudioCacheService.this.broadcastCancelled(filename);
					AudioCacheService.this.savingFilename = "";
					if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0))
					{
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ((filename != null) && filename.equals(AudioCacheService.this.savingFilename))
				{
					// The app is told only that an error happened; broadcastError() sends an empty
					// EXTRA_FILE and no message.
					AudioCacheService.this.broadcastError();
					AudioCacheService.this.savingFilename = "";
					if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0))
					{
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingFilename);
						AudioCacheService.this.pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Receives results for two kinds of load. Plain loads are started by loadCache and tracked by
	 * loadingFilename. Merge-and-delete loads are started by queueMergeAndDelete and flagged with
	 * EXTRA_MERGE_AND_DELETE; they fold another cache file's map into the current one and then
	 * delete that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if ((filename != null) && (filename.length() > 0))
				{
					// A missing flag reads as false, so the broadcast is then handled as a plain
					// load.
					boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
					if (mergeAndDelete)
					{
						// A merge never targets the current file; otherwise the current map would
						// be merged with itself and its own file deleted.
						if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename))
						{
							// The loaded map is looked up by name in the static registry. If none
							// is registered under filename, nothing further happens and no LOADED
							// broadcast goes out.
							AudioCacheMap cache = getMap(filename);
							if (cache != null)
							{
								if (cache != null)
								{
									cache.removalListener = removalListener;
									cache.statusListener = cacheStatusListener;
									// The current map's entries are merged into the loaded map,
									// which then becomes current and is registered under
									// currentFilename. Example: current file "b" holds map A and
									// "a" loads as map B; B.mergeFrom(A) runs, cache becomes B,
									// the registry maps "b" to B, and "a" is removed below.
									if ((cache != AudioCacheService.this.cache) && (AudioCacheService.this.cache != null))
									{
										cache.mergeFrom(AudioCacheService.this.cache);
									}
									AudioCacheService.this.cache = cache;
									registerMap(currentFilename, AudioCacheService.this.cache);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory. Deletion runs on a FileDeleteTask and its
								// outcome is not checked.
								File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										// the result is ignored
										@Override
										public final void onDeleted(boolean deleted)
										{
										}
									});
									task.execute(new String[] { path });
								}
								// The name is flagged in preferences even though this load
								// succeeded, so queueMergeAndDelete does not queue the same file
								// again.
								markNotFound(AudioCacheService.this, filename);
								if ((filename != null) && (filename.length() > 0) && (cacheMaps != null))
								{
									cacheMaps.remove(filename);
								}
								// Marks the merged entries as unsaved so the next saveIfChanged
								// writes them under currentFilename.
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						}
						// Returning here keeps merge results away from loadingFilename and the
						// plain-load handling below.
						return;
					}
					if (filename.equals(currentFilename))
					{
						// setCurrentFile with merge true swaps in the registered map and merges in
						// entries gathered while the load ran. A result for a file that is no
						// longer current is not applied.
						setCurrentFile(filename, true);
						if (filename.equals(AudioCacheService.this.pendingFilename))
						{
							AudioCacheService.this.pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
					// This is cleared after setCurrentFile on purpose: while loadingFilename still
					// names this file, the loadCache call inside setCurrentFile (made when no map
					// is registered) is skipped, so a second load of the same file does not start.
					if (filename.equals(loadingFilename))
					{
						loadingFilename = "";
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				if (filename != null)
				{
					// Only the load in flight is reported as cancelled; results for any other name
					// are dropped.
					if (filename.equals(loadingFilename))
					{
						broadcastCancelled(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
				// A missing merge source is flagged so it is not requested again, and the app is
				// not told. A missing plain-load file is reported as a generic error, but only for
				// the load in flight.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else
				{
					if (filename != null)
					{
						if (filename.equals(loadingFilename))
						{
							broadcastError();
							loadingFilename = "";
						}
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
				// Errors from merge loads are dropped and not flagged, so queueMergeAndDelete may
				// request that file again later.
				if (!mergeAndDelete)
				{
					if (filename != null)
					{
						if (filename.equals(loadingFilename))
						{
							broadcastError();
							loadingFilename = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Receives results from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
	 * finishes for a cache file other than the current one. The key extra is the download URL.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if ((key != null) && (key.length() > 0))
				{
					final String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
					boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
					// The autoplay PendingIntent fires before the DOWNLOADED broadcast. A
					// PendingIntent that was already cancelled is skipped quietly.
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					// Only URLs in pendingUrls hold a share of foregroundCount, so only they
					// decrement it. Any other key gets just the DOWNLOADED broadcast.
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
							{
								// The set is dropped when it empties. addPending and isPending
								// both accept a null set.
								pendingUrls = null;
							}
						}
						broadcastDownloaded(key, path);
						AudioCacheService.this.foregroundCount -= 1;
						// Each started download raised foregroundCount by one. When the last share
						// is released, the count is clamped at zero, any unsaved changes are
						// saved, and the service leaves the foreground with its notification
						// removed.
						if (AudioCacheService.this.foregroundCount <= 0)
						{
							AudioCacheService.this.foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if ((key != null) && (key.length() > 0))
				{
					// A cancelled or failed update sends no app broadcast; it only releases the
					// URL's foreground share.
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						AudioCacheService.this.foregroundCount -= 1;
						if (AudioCacheService.this.foregroundCount <= 0)
						{
							AudioCacheService.this.foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
				if ((key != null) && (key.length() > 0))
				{
					if (isPending(key))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						AudioCacheService.this.foregroundCount -= 1;
						if (AudioCacheService.this.foregroundCount <= 0)
						{
							AudioCacheService.this.foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Receives FileDownloader results. fileKey is the cache file name that startDownload or
	 * cancelDownload stamped into the request, so isCurrent tells whether the download belongs to
	 * the map now in memory. A download for another file is still handled when the current map
	 * tracks its URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			String fileKey = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent;
			// Example: a download starts while currentFilename is "a", then switchCache("b") runs.
			// The result carries "a", which differs from "b", so isCurrent is false and the result
			// is applied only if the "b" map tracks the URL.
			if ((fileKey != null) && fileKey.equals(AudioCacheService.this.currentFilename))
			{
				isCurrent = true;
			}
			else
			{
				isCurrent = false;
			}
			if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if ((url != null) && (url.length() > 0) &&
						(isCurrent || cache.isTracked(url)))
				{
					final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					AudioCacheService.this.cache.setStatus(url, CacheStatus.DOWNLOADING);
					// pendingUrls is a set, so adding a URL that startDownload already added
					// changes nothing.
					AudioCacheService.this.addPending(url);
					broadcastDownloading(url, path);
				}
			}
			if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if ((url != null) && (url.length() > 0))
				{
					if (isCurrent || cache.isTracked(url))
					{
						final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						AudioCacheService.this.cache.setLocked(url, true);
						AudioCacheService.this.cache.setStatus(url, CacheStatus.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						// This must be read before the URL is removed below, because removal makes
						// isPending false. A current-file download counts as pending because
						// startDownload raised foregroundCount for it.
						boolean pending = (isCurrent || isPending(url));
						if (pendingUrls != null)
						{
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						broadcastDownloaded(url, path);
						if (pending)
						{
							AudioCacheService.this.foregroundCount -= 1;
							if (AudioCacheService.this.foregroundCount <= 0)
							{
								AudioCacheService.this.foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// A download made for another cache file is handed to AudioCacheUpdater with
					// SET_DOWNLOADED, so that file's cache can record it. All downloader extras
					// are copied, then the file name, key and path are set explicitly. A tracked
					// URL from another file passes through both this block and the one above.
					if (!isCurrent)
					{
						final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
						if ((fileKey != null) && !fileKey.isEmpty() &&
								(url != null) && !url.isEmpty() &&
								(path != null) && !path.isEmpty())
						{
							Intent updaterIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
							{
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", fileKey);
							updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, url);
							updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, path);
							// ContextCompat.startForegroundService uses startForegroundService on
							// API 26 and later, and startService before that.
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if ((url != null) && (url.length() > 0) &&
						(isCurrent || cache.isTracked(url)))
				{
					final long bytes = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0L);
					final long totalBytes = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0L);
					final String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
					// Only the last path segment is shown. Example: "/data/x/cache/song.mp3" gives
					// "song.mp3", "C:\a\b.mp3" gives "b.mp3", and a path with no separator is
					// shown whole; a null path shows "".
					String fileName = "";
					if (path != null)
					{
						int sepNdx = path.lastIndexOf('/');
						if (sepNdx < 0)
						{
							sepNdx = path.lastIndexOf('\\');
						}
						if (sepNdx >= 0)
						{
							fileName = path.substring(sepNdx + 1);
						}
						else
						{
							fileName = path;
						}
					}
					// The shared builder and the same notification id as the foreground
					// notification are reused, so progress updates that notification in place.
					// Fields set by earlier calls remain until they are overwritten.
					Notification notification =
							getNotificationBuilder()
									.setContentText(fileName)
									.setProgress((int) totalBytes, (int) bytes, false)
									.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if ((url != null) && (url.length() > 0) &&
						(isCurrent || cache.isTracked(url)))
				{
					AudioCacheService.this.cache.setStatus(url, CacheStatus.CANCELLED);
					// As with DOWNLOADED, the foreground share is released only for current-file
					// or pending URLs.
					if (isCurrent || isPending(url))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						AudioCacheService.this.foregroundCount -= 1;
						if (AudioCacheService.this.foregroundCount <= 0)
						{
							AudioCacheService.this.foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
				if ((url != null) && (url.length() > 0) &&
						(isCurrent || cache.isTracked(url)))
				{
					AudioCacheService.this.cache.setStatus(url, CacheStatus.ERROR);
					String error = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
					// With no message the generic error broadcast goes out. With a message, the
					// text travels in EXTRA_FILE and no key is sent, whereas broadcastError(key,
					// message) puts the message in EXTRA_ERROR_MESSAGE and the key in EXTRA_FILE;
					// receivers see both layouts.
					if ((error == null) || (error.length() <= 0))
					{
						broadcastError();
					}
					else
					{
						Intent errorIntent = new Intent();
						errorIntent.setAction(AudioCacheService.ACTION_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(AudioCacheService.EXTRA_FILE, error);
						localBroadcastManager.sendBroadcast(errorIntent);
					}
					if (isCurrent || isPending(url))
					{
						if (pendingUrls != null)
						{
							pendingUrls.remove(url);
							if (pendingUrls.isEmpty())
							{
								pendingUrls = null;
							}
						}
						AudioCacheService.this.foregroundCount -= 1;
						if (AudioCacheService.this.foregroundCount <= 0)
						{
							AudioCacheService.this.foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * The START, SET_ITEM, DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE actions are commands read
	 * by onStartCommand, and START and SET_ITEM do nothing there. The other ACTION_ names are
	 * broadcasts this service sends through the local broadcast manager.
	 */
	public static final String ACTION_START = "com.example.audioplayer.AudioCache.action.START";
	public static final String ACTION_ITEM = "com.example.audioplayer.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.example.audioplayer.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.example.audioplayer.AudioCache.action.DELETE";
	public static final String ACTION_SAVE_CACHE = "com.example.audioplayer.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.example.audioplayer.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_STATUS_CHANGE = "com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_SAVED = "com.example.audioplayer.AudioCache.broadcast.SAVED";
	public static final String ACTION_LOADED = "com.example.audioplayer.AudioCache.broadcast.LOADED";
	public static final String ACTION_DOWNLOADING = "com.example.audioplayer.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_DOWNLOADED = "com.example.audioplayer.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_CANCELLED = "com.example.audioplayer.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_DELETED = "com.example.audioplayer.AudioCache.broadcast.DELETED";
	public static final String ACTION_ALREADY_IN_CACHE = "com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_ERROR = "com.example.audioplayer.AudioCache.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.example.audioplayer.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.example.audioplayer.extra.STATUS";
	public static final String EXTRA_FILE = "com.example.audioplayer.extra.FILE";
	public static final String EXTRA_FROM_URI = "com.example.audioplayer.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.example.audioplayer.extra.TO_PATH";
	public static final String EXTRA_KEY = "com.example.audioplayer.extra.KEY";
	public static final String EXTRA_PATH = "com.example.audioplayer.extra.PATH";
	public static final String EXTRA_ERROR_MESSAGE = "com.example.audioplayer.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUTOPLAY = "com.example.audioplayer.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.example.audioplayer.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_PROGRESS_BYTES = "com.example.audioplayer.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.example.audioplayer.extra.TOTAL_BYTES";
	public static final String EXTRA_OVERWRITE = "com.example.audioplayer.extra.OVERWRITE";
	public static final String EXTRA_MERGE_AND_DELETE = "com.example.audioplayer.extra.MERGE_AND_DELETE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.example.audioplayer.extra.ONLY_IF_CHANGED";

	/**
	 * The same id names the channel created in onCreate and the channel used by the notification
	 * builder.
	 */
	protected static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	/**
	 * Size passed to every AudioCacheMap this service creates.
	 */
	protected static final int defaultCacheSize = 1024;
	/**
	 * Static registry of maps by cache file name, created on first registerMap and kept for the
	 * life of the process across service instances. ConcurrentHashMap rejects null keys and
	 * values, which registerMap avoids by removing on a null map and ignoring empty keys.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	LocalBroadcastManager localBroadcastManager;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * URLs whose downloads this service started or saw start, each owning one foregroundCount
	 * share; null when empty.
	 */
	private Set<String> pendingUrls;
	/**
	 * lastChangeTime and lastSaveTime are wall-clock milliseconds. A save is due only when the
	 * last change is newer than the start of the last completed save.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Wall-clock time the current save began; the SAVED handler copies it into lastSaveTime.
	 * Example: a save starts at 1000 and a change lands at 1500; after SAVED, 1500 > 1000, so a
	 * save is still due.
	 */
	private long saveStartTime;
	/**
	 * Name of the cache file the in-memory map belongs to; an empty string means no file, and
	 * saves then have no name.
	 */
	private String currentFilename = "";
	/**
	 * Names of the load and the save in flight, or "" when idle; both are set to "" in onCreate
	 * when their receivers register.
	 */
	private String loadingFilename;
	private String savingFilename;
	/**
	 * A load that waits for the current save to end; the saver receiver starts it on any outcome.
	 */
	private String pendingFilename = "";
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of unreleased foreground shares; each startDownload adds one and each finished
	 * pending download takes one away.
	 */
	private int foregroundCount;

	/**
	 * Passed to every map; it turns a map's removal outcome into a DELETED broadcast or an error
	 * carrying the path.
	 */
	private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener()
	{
		@Override
		public final void onRemoved(String key, String path, boolean removed)
		{
			if (removed)
			{
				broadcastDeleted(key, path);
			}
			else
			{
				broadcastError(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Initial map, created with the removal listener; onCreate attaches the status listener.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize, removalListener);
	/**
	 * Optional outside listener set through setStatusListener; it is called after the local
	 * broadcast for each change.
	 */
	private AudioCacheApi.StatusListener statusListener;
	private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheStatus status)
		{
			// Every status change counts as an unsaved change and is broadcast with the enum
			// constant's name and the URL key.
			AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(AudioCacheService.EXTRA_STATUS, status.name());
			intent.putExtra(AudioCacheService.EXTRA_FILE, key);
			localBroadcastManager.sendBroadcast(intent);
			if (AudioCacheService.this.statusListener != null)
			{
				AudioCacheService.this.statusListener.onStatusChanged(key, status);
			}
		}
	};

	public AudioCacheService()
	{
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; the channel is low importance, with no
		// badge, lights or vibration, and is hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The map is rebuilt if it is null or the EMPTY map; onDestroy sets it to null.
		if ((AudioCacheService.this.cache == null) || (AudioCacheService.this.cache == AudioCacheMap.EMPTY))
		{
			AudioCacheService.this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize, removalListener);
		}
		AudioCacheService.this.cache.statusListener = cacheStatusListener;
		// Each receiver is created and registered only once per instance; onDestroy unregisters
		// all of them and sets them to null.
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Starting from "" instead of null lets the equals checks in startSave and the
				// saver receiver compare safely.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// With START_NOT_STICKY the system does not restart the service with a null intent, so
		// intent is read directly.
		String action = intent.getAction();
		if (action.equals(AudioCacheService.ACTION_START))
		{
		}
		else if (action.equals(AudioCacheService.ACTION_SAVE_CACHE))
		{
			String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// An empty name falls back to currentFilename. If both are empty, the name stays empty
			// or null, and startSave then does nothing.
			if ((name == null) || (name.length() == 0))
			{
				// use the current cache
				if ((currentFilename != null) && (currentFilename.length() > 0))
				{
					name = currentFilename;
				}
			}
			boolean onlyIfChanged = intent.getBooleanExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, false);
			// With EXTRA_ONLY_IF_CHANGED the save is skipped unless something changed after the
			// last completed save began.
			if (onlyIfChanged)
			{
				// save only if it was changed
				if (hasUnsavedChanges())
				{
					saveCache(name);
				}
			}
			else
			{
				// save cache
				saveCache(name);
			}
		}
		else if (action.equals(AudioCacheService.ACTION_LOAD_CACHE))
		{
			// load cache
			String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
			// Same fallback as for saving; loadCache ignores an empty name.
			if ((name == null) || (name.length() == 0))
			{
				// use the current cache
				if ((currentFilename != null) && (currentFilename.length() > 0))
				{
					name = currentFilename;
				}
			}
			loadCache(name);
		}
		else if (action.equals(AudioCacheService.ACTION_ITEM))
		{
		}
		else if (action.equals(AudioCacheService.ACTION_DOWNLOAD))
		{
			String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			boolean shouldOverwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
			startDownload(url, shouldOverwrite, autoPlay, autoplayIntent);
		}
		else if (action.equals(AudioCacheService.ACTION_DELETE))
		{
			String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			deleteCache(url);
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Each call adds one foreground share. startForeground reuses the progress notification's id,
	 * so later progress updates replace this notification.
	 */
	private void showForegroundNotification(Notification notification)
	{
		this.foregroundCount += 1;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Always saves under currentFilename, so nothing is saved while no file is current.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges())
		{
			// start saving and return immediately
			startSave(currentFilename, cache);
		}
	}

	private void saveCache(String filename)
	{
		startSave(filename, cache);
	}

	private void startSave(String filename, AudioCacheMap cache)
	{
		// Skips an empty name, a null map, or a name whose save is already in flight; a save for a
		// different name replaces savingFilename.
		if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(AudioCacheService.this.savingFilename))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

			// Only the file name goes into the intent; the map itself is reachable through getMap
			// under that name.
			registerMap(filename, cache);

			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			AudioCacheService.this.savingFilename = filename;
			AudioCacheService.this.saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(AudioCacheService.this, intent);
		}
	}

	final void loadCache(String filename)
	{
		// A repeat request for the load already in flight is ignored. The loader is started as a
		// plain service, not a foreground one.
		if ((filename != null) && (filename.length() > 0) && !filename.equals(AudioCacheService.this.loadingFilename))
		{
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
			AudioCacheService.this.loadingFilename = filename;
			startService(intent);
			if (filename.equals(AudioCacheService.this.pendingFilename))
			{
				AudioCacheService.this.pendingFilename = "";
			}
		}
	}

	public static void registerMap(String key, AudioCacheMap cache)
	{
		if ((key != null) && (key.length() > 0))
		{
			// The registry is created on first use. An empty key does nothing, and a null map
			// removes the key's entry.
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null)
			{
				if (cache != null)
				{
					cacheMaps.put(key, cache);
				}
				else
				{
					cacheMaps.remove(key);
				}
			}
		}
	}

	public static AudioCacheMap getMap(String key)
	{
		// Returns null for an empty key, before the first registration, or for an unknown name.
		if ((key != null) && (key.length() > 0) && (cacheMaps != null))
		{
			return cacheMaps.get(key);
		}
		return null;
	}

	static int getDefaultCacheSize()
	{
		return defaultCacheSize;
	}

	public final void queueMergeAndDelete(String filename)
	{
		// filename must be non-null, since length() is called on it. Files flagged "notfound_"
		// plus the name in the "AudioCacheService" preferences are skipped, and so is the current
		// file.
		if (filename.length() > 0)
		{
			// skip files already known to be missing
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				notFound = preferences.getBoolean("notfound_" + filename, false);
			}
			if (!notFound && !filename.equals(AudioCacheService.this.currentFilename))
			{
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
				intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	private void setCurrentFile(String file, boolean merge)
	{
		// If no map is registered for the file, an empty map becomes current at once and a load is
		// started. If the plain-load result later finds the registered map, it swaps that map in
		// and merges the entries gathered meanwhile.
		AudioCacheMap map = getMap(file);
		if (map == null)
		{
			AudioCacheService.this.cache = new AudioCacheMap(defaultCacheSize, removalListener);
			AudioCacheService.this.cache.statusListener = cacheStatusListener;
			registerMap(file, cache);
			this.loadCache(file);
			// temporary, until it loads
		}
		else
		{
			map.removalListener = removalListener;
			map.statusListener = cacheStatusListener;
			// With merge, the outgoing map's entries are copied into the registered map before it
			// becomes current. Both maps get this service's listeners.
			if (merge && (AudioCacheService.this.cache != null) && (map != AudioCacheService.this.cache))
			{
				map.mergeFrom(AudioCacheService.this.cache);
			}
			AudioCacheService.this.cache = map;
		}
		AudioCacheService.this.currentFilename = file;
	}

	public final void switchCache(String file)
	{
		// Cases: the same name returns at once. With a named current file, its map is registered
		// and saved, then the new file becomes current without merging. With no current name, the
		// new file's map absorbs the unnamed entries. With no map at all, the new file is set
		// without merging.
		if (file.length() > 0)
		{
			if (cache != null)
			{
				if (file.equals(currentFilename))
				{
					return;
				}
				// save current cache first
				if ((AudioCacheService.this.currentFilename != null) && (AudioCacheService.this.currentFilename.length() > 0))
				{
					registerMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cache);
					saveCache(AudioCacheService.this.currentFilename);
				}
				else
				{
					setCurrentFile(file, true);
					return;
				}
			}
			setCurrentFile(file, false);
		}
	}

	private boolean hasUnsavedChanges()
	{
		// is anything change since the last save point
		return (lastChangeTime > lastSaveTime);
	}

	private void addPending(String url)
	{
		if (pendingUrls == null)
		{
			// ArraySet keeps a small set of URLs with little memory; duplicates are ignored.
			pendingUrls = new ArraySet<>();
		}
		pendingUrls.add(url);
	}

	final boolean isPending(String url)
	{
		return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
	}

	public final boolean download(String url)
	{
		return startDownload(url, false, false, null);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// One builder is created lazily and shared by the foreground and progress notifications,
		// so fields set by one use remain on the next.
		if (notificationBuilder == null)
		{
			notificationBuilder =
					new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns true when the URL is already pending, is already cached with its file present, or
	 * the download was started. Returns false when there is no connection, no cache, or no URL.
	 * The notification is shown only when the download is started.
	 */
	public final boolean startDownload(String url, boolean shouldOverwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Traces: a pending URL returns true at once. A cached URL whose file exists, without
		// overwrite, is marked READY and returns true without downloading. Otherwise, when
		// connected, it is queued and returns true. With no connection, no map, or an empty URL it
		// returns false.
		if (!isPending(url))
		{
			if ((AudioCacheService.this.cache != null) && (url != null) && (url.length() > 0))
			{
				if (!shouldOverwrite)
				{
					if (cache.containsKey(url))
					{
						// This check applies only without overwrite; with overwrite, or when the
						// recorded file is gone, a fresh download is queued.
						String path = cache.getPath(url);
						File file = new File(path);
						if (file.exists())
						{
							cache.setStatus(url, CacheStatus.READY);
							broadcastAlreadyInCache(url, path);
							return true;
						}
					}
				}

				if (ConnectivityUtils.isConnected())
				{
					// connected to the internet
					// download it

					cache.setStatus(url, CacheStatus.QUEUED);

					// set up the file download service
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
					// The directory is created before the path is generated; the result of mkdirs
					// is not checked.
					File directory = new File(cache.getDirectory());
					directory.mkdirs();
					String path = cache.generatePath(url);
					cache.setPath(url, path);
					intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getPath(url));
					intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
					// Stamping the current file name lets FileDownloaderReceiver decide isCurrent
					// when results come back after a switch.
					intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
					intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
					{
						intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
					}
					intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);

					// Responses of type text/html are declared unacceptable to the downloader.
					ArrayList<String> notAcceptableMimeTypes = new ArrayList<>();
					notAcceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", notAcceptableMimeTypes);
					startService(intent);
					Notification notification = getNotificationBuilder().setContentText("").build();
					// The foreground share is added here and the URL becomes pending, so the
					// finishing broadcast can release exactly this share.
					showForegroundNotification(notification);
					addPending(url);
					return true;
				}
			}
		}
		else
		{
			// already working on the url
			return true;
		}
		return false;
	}

	public final void cancelDownload(String url)
	{
		if (AudioCacheService.this.cache != null)
		{
			if ((url != null) && (url.length() > 0))
			{
				CacheStatus status = cache.getStatus(url);
				// Only QUEUED or DOWNLOADING entries are cancelled; the outcome arrives as a
				// FileDownloader CANCELLED broadcast.
				if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING)
				{
					final Intent intent =
							new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null,
									getApplicationContext(), FileDownloader.class);
					intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
					intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(intent);
				}
			}
		}
	}

	public final boolean deleteCache(final String url)
	{
		if (AudioCacheService.this.cache != null)
		{
			if ((url != null) && (url.length() > 0))
			{
				// Deletion runs only with a connection, and it returns true for any cached URL,
				// even one with an empty path, where nothing is changed.
				if (ConnectivityUtils.isConnected())
				{
					// connected to the internet
					if (AudioCacheService.this.cache.containsKey(url))
					{
						final String path = AudioCacheService.this.cache.getPath(url);
						if ((path != null) && (path.length() > 0))
						{
							File file = new File(path);
							if (file.exists())
							{
								// Deletion is asynchronous. On success the entry is unlocked, set
								// to READY and DELETED is broadcast; on failure an error with the
								// path is broadcast.
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
								{
									@Override
									public final void onDeleted(boolean success)
									{
										if (success)
										{
											AudioCacheService.this.cache.setLocked(url, false);
											AudioCacheService.this.cache.setStatus(url, CacheStatus.READY);
											broadcastDeleted(url, path);
										}
										else
										{
											broadcastError(url, getString(R.string.unable_to_delete_file, path));
										}
									}
								});
								task.execute(new String[] { path });
							}
							else
							{
								// doesn't exist
								// consider it a success
								AudioCacheService.this.cache.setLocked(url, false);
								AudioCacheService.this.cache.setStatus(url, CacheStatus.READY);
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	public final void setStatusListener(AudioCacheApi.StatusListener statusListener)
	{
		this.statusListener = statusListener;
	}

	/**
	 * These delegates return neutral values ("", false, CacheItem.empty()) or do nothing when the
	 * map is null, as it is after onDestroy.
	 */
	public final String getCacheDirectory()
	{
		if (AudioCacheService.this.cache != null)
		{
			return AudioCacheService.this.cache.getDirectory();
		}
		return "";
	}

	public final boolean isTracked(String key)
	{
		if (AudioCacheService.this.cache != null)
		{
			return AudioCacheService.this.cache.isTracked(key);
		}
		return false;
	}

	public final boolean isCached(String key)
	{
		if (AudioCacheService.this.cache != null)
		{
			return AudioCacheService.this.cache.containsKey(key);
		}
		return false;
	}

	public final void setLocked(String key, boolean locked)
	{
		if (AudioCacheService.this.cache != null)
		{
			AudioCacheService.this.cache.setLocked(key, locked);
		}
	}

	public final void setProgress(String key, int progress)
	{
		if (AudioCacheService.this.cache != null)
		{
			AudioCacheService.this.cache.setProgress(key, progress);
		}
	}

	public final void setStatus(String key, CacheStatus status)
	{
		if (AudioCacheService.this.cache != null)
		{
			AudioCacheService.this.cache.setStatus(key, status);
		}
	}

	public final void setStatus(String key, int progress, CacheStatus status)
	{
		if (AudioCacheService.this.cache != null)
		{
			AudioCacheService.this.cache.setStatus(key, progress, status);
		}
	}

	public final String getPath(String key)
	{
		if (AudioCacheService.this.cache != null)
		{
			return AudioCacheService.this.cache.getPath(key);
		}
		return "";
	}

	public final String getFileName(String key)
	{
		if (AudioCacheService.this.cache != null)
		{
			return AudioCacheService.this.cache.getFileName(key);
		}
		return "";
	}

	public final CacheItem getCacheItem(String key)
	{
		if (AudioCacheService.this.cache != null)
		{
			return AudioCacheService.this.cache.getItem(key);
		}
		return CacheItem.empty();
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered first so that no worker result reaches a service that is
		// shutting down.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename before saveIfChanged means an earlier save of the same name
			// does not block the final save.
			savingFilename = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The final save uses the registered map for currentFilename; the map stays in the static
		// registry after its listeners are detached.
		saveIfChanged();
		if (AudioCacheService.this.cache != null)
		{
			AudioCacheService.this.cache.statusListener = null;
			AudioCacheService.this.cache.removalListener = null;
		}
		AudioCacheService.this.cache = null;
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder typed to AudioCacheApi around this service.
		return new ServiceBinder<AudioCacheApi>(this);
	}

	/**
	 * All app broadcasts are local to the process and carry CATEGORY_DEFAULT. URL events put the
	 * key in EXTRA_FROM_URI and the file path in EXTRA_TO_PATH.
	 */
	final void broadcastDownloaded(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloading(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String key, final String path)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Cache-file events carry only the cache file name in EXTRA_FILENAME.
	 */
	final void broadcastLoaded(String file)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String file)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, key);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError(String key, final String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction(AudioCacheService.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(AudioCacheService.EXTRA_FILE, key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The flag goes into the same preferences file and key form that queueMergeAndDelete reads.
	 * apply() writes asynchronously, and an empty name is ignored.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
}
