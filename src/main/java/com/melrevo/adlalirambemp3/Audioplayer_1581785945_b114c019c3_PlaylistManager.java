package com.melrevo.adlalirambemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * off the ui thread.
 */
public class Audioplayer_1581785945_b114c019c3_PlaylistManager extends IntentService {

	// Intent action strings
	private static final String ACTION_PREFIX =
			"com.example.musicapp.Audioplayer_1581785945_b114c019c3.PlaylistManager";
	/**
	 * Action names are the prefix plus a suffix, and getActionPrefix() exposes the prefix with a
	 * trailing dot so callers can match the whole family.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	// Intent extra strings
	private static final String EXTRA_FILENAME = "com.example.musicapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.example.musicapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Intent extras for broadcasts
	private static final String BROADCAST_PREFIX =
			"com.example.musicapp.Audioplayer_1581785945_b114c019c3.PlaylistManager.broadcast";
	private static final String BROADCAST_SAVED =
			BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_LOADED =
			BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_NOT_LOADED =
			BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED =
			BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + ".ERROR";

	private static final String EXTRA_STATUS = "com.example.musicapp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Local broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Utility objects used while loading and saving playlists
	private volatile Playlist.PlaylistFile fileStore;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * These fields are written from onStartCommand() and onDestroy() on the main thread and read
	 * by onHandleIntent() on the worker thread, so they are volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Pointer to the playlist which is currently loaded. This is static so that the playlist
	// can be obtained directly from other classes.
	private static Playlist sharedPlaylist;

	/**
	 * The returned prefix ends with "." so it matches the start of the action strings.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	public Audioplayer_1581785945_b114c019c3_PlaylistManager() {
		super("Audioplayer_1581785945_b114c019c3_PlaylistManager");
	}

	// Saves a reference to the playlist which is currently loaded. This is used by the
	// EXPAND action.
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	// Returns the currently loaded playlist.
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The file store is not cancelled while a SAVE operation is running.
		if (status != PlaylistStatus.SAVING
				&& fileStore != null
				&& (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
		}

		if (builder != null
				&& (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * CANCEL is handled here because onHandleIntent() runs queued intents one at a time, so a
	 * queued CANCEL would only run after the work it should stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				// Sets the "cancelled" flag so that pending work is abandoned
				cancelled = true;

				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
				}

				stopSelf();
			}
		}

		// The CANCEL intent is still queued by the superclass, and onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours. A max age of 0 or less turns off the
				// staleness check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				// Makes sure the input parameters are valid.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Loads the file as a Playlist object
				final Playlist playlist = loadPlaylist(filename, maxAge);

				// If the loading is cancelled, return
				if (cancelled
						|| (fileStore != null && fileStore.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If the playlist was loaded from the file, share it and send a broadcast.
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is set before the broadcast so that receivers
						// calling getSharedPlaylist() see the new one.
						sharedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}

				// If the loading failed, broadcast the status.
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist() last set, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why the load failed.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = sharedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				// All four resource ids must be supplied. The default of 0 is not a valid array
				// resource id.
				int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the save. A null filename passes this test, but
				// savePlaylist() then rejects it and reports ERROR_SAVING.
				final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				// If expansion is cancelled, reports it
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}

				// Adds entries to the playlist from the parallel string arrays
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {

						// Uses the PlaylistBuilder to expand the original Playlist
						builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (builder != null) {
							String[] files = resources.getStringArray(filesRes);
							String[] titles = resources.getStringArray(titlesRes);
							String[] descriptions = resources.getStringArray(descRes);
							String[] trackTypes = resources.getStringArray(typesRes);
							builder.startTrack = playlist.startTrack;
							builder.shuffle = playlist.shuffle;
							builder.repeat = playlist.repeat;
							builder.autoPlay = playlist.autoPlay;
							// The four arrays are used in parallel, with entry i of each one
							// describing the same track.
							expandedPlaylist = builder
									.setTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// If expansion was cancelled, return
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Shares the expanded playlist and broadcasts it.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast so that receivers
						// see the expanded version.
						sharedPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs on this same worker thread, so the SAVED broadcast always
					// comes after EXPANDED.
					if (saveAfter) {
						savePlaylist(expandedPlaylist, filename);
					}
				}

				// If expanding failed
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null when the file is not found, cannot be read, was cancelled or is too old, and
	 * sets the matching status. A new PlaylistFile is created on each call so that a cancel
	 * targets the current read.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		// Creates a PlaylistFile to read a playlist from a file on the disk
		Playlist playlist = null;
		fileStore = new Playlist.PlaylistFile();
		if (fileStore != null) {
			try {

				// Loads a playlist from a file on the disk
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);

				// Returns null if cancelled or on error reading the file
				if (fileStore.isCancelled() || fileStore.isFailed()) {
					if (fileStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				} else {

					// If the playlist file is too old, return null
					long fileAge = now - fileStore.savedTime;
					// A negative age, meaning a timestamp in the future, is treated as stale. For
					// example, with maxAge 86400000, a file written 25 h ago has an age of
					// 90000000 and is stale.
					if (maxAge > 0
							&& (fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					// Builds a playlist from the file contents
					playlist = fileStore.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}

	// Saves a playlist in the application file store.
	private void savePlaylist(Playlist playlist, final String filename) {

		// Makes sure the input parameters are valid.
		if (playlist != null
				&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Creates a PlaylistFile to populate with data from the current playlist
			fileStore = new Playlist.PlaylistFile(playlist);
			if (fileStore == null) {
				return;
			} else {

				// Saves the playlist file with the given name
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reports the failure.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		// The status is also stored in SharedPreferences so that readStatus() can query it from
		// outside this service instance.
		storeStatus("STATUS", newStatus);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		// The preferences file is named by ACTION_PREFIX, and readStatus() must use the same name
		// and the "STATUS" key.
		SharedPreferences pref = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (pref == null) return;
		SharedPreferences.Editor editor = pref.edit();
		if (editor == null) return;
		editor.putString(key, value.name());
		// commit() writes synchronously, which is acceptable on the worker thread.
		editor.commit();
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus defVal = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		// valueOf() throws if the stored name no longer matches a PlaylistStatus constant.
		return pref != null && pref.contains("STATUS")
				? PlaylistStatus.valueOf(pref.getString("STATUS", defVal.name())) : defVal;
	}

	// Returns true if a playlist is being expanded, false otherwise.
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Returns true if a playlist is being loaded or is being expanded, false otherwise.
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	// Returns true if a playlist is being saved or is being expanded, false otherwise.
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Builds an Intent which starts the IntentService and tells it to load the given file.
	static Intent createLoadIntent(Context c, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, c, Audioplayer_1581785945_b114c019c3_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes the load ignore the file's age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	// Broadcasts a message to any interested receivers
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	// Broadcasts an error message to any interested receivers
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
