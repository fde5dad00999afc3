/*
 * Loads, expands and saves playlists on an IntentService worker thread, and reports each outcome
 * as a local broadcast. onHandleIntent dispatches on the action suffix. LOAD reads a PlaylistFile
 * and checks its age, EXPAND rebuilds the static current playlist from string-array resources
 * through a PlaylistBuilder, and SAVE writes the current playlist through a PlaylistFile. Every
 * status change is also committed to shared preferences, so other components can query it through
 * readStatus without binding. CANCEL is acted on in onStartCommand on the main thread, so it can
 * reach work already running on the worker.
 */
package com.melrevo.adlalirambemp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.melrevo.adlalirambemp3.Playlist.PlaylistBuilder;
import com.melrevo.adlalirambemp3.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581780425_7cab6301f0_PlaylistManager extends IntentService {
	
	/**
	 * Every action name, every broadcast action and the preferences file name are built from this
	 * prefix; the preferences name drops the trailing dot.
	 */
	public static String getActionPrefix() {
		return "com.melrevo.adlalirambemp3.Audioplayer_1581780425_7cab6301f0.PlaylistManager.";
	}
	
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE take it as their input, and
	 * this class replaces it just before broadcasting a loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Written by CANCEL on the main thread and read on the worker thread, hence volatile; nothing
	 * here resets it to false.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Holds the PlaylistFile from the latest load or save, so CANCEL and onDestroy can mark it
	 * cancelled while it runs.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistBuilder builder;
	
	public Audioplayer_1581780425_7cab6301f0_PlaylistManager() {
		super("Audioplayer_1581780425_7cab6301f0_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only a pending or
		// running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		
		if (intent != null) {
			action = intent.getAction();
			
			// Checked here rather than in onHandleIntent, which runs queued intents one at a time
			// and would reach CANCEL only after the current work ended.
			if ((
				getActionPrefix() + "action.CANCEL"
			).equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistFile.LoadState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it
		// there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		
		if (intent != null) {
			action = intent.getAction();
			
			if ((
				getActionPrefix() + "action.LOAD"
			).equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
					"com.melrevo.adlalirambemp3.PlaylistManager.extra.FILENAME"
				);
				// Defaults to one day (86400000 ms) when the extra is absent; createLoadIntent
				// passes 0, which loadPlaylist treats as no age limit.
				long maxAgeMilliseconds = intent.getLongExtra(
					"com.melrevo.adlalirambemp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L
				);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation wins over any result, so even a playlist that was fully read is
					// reported as CANCELLED_LOADING.
					if (cancelled
							||
						loader != null && loader.isCancelled()
							||
						builder != null && builder.isCancelled()
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						// Reached when the file was missing, stale or unreadable; the STATUS extra
						// carries NOT_FOUND, STALE or ERROR_LOADING as set by loadPlaylist, so
						// receivers can tell these apart.
						Intent newIntent = new Intent();
						newIntent.setAction(
							getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"
						);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra(
							"com.melrevo.adlalirambemp3.PlaylistManager.extra.STATUS",
							status.name()
						);
						newIntent.putExtra(
							"com.melrevo.adlalirambemp3.PlaylistManager.extra.FILENAME",
							filename
						);
						broadcaster.sendBroadcast(newIntent);
					}
				}
			} else if ((
				getActionPrefix() + "action.EXPAND"
			).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist unexpanded = currentPlaylist;
				if (unexpanded != null) {
					String unexpandedId = unexpanded.id;
					int filesResId = intent.getIntExtra(
						"com.melrevo.adlalirambemp3.PlaylistManager.extra.FILES_RES_ID",
						0
					);
					int titlesResId = intent.getIntExtra(
						"com.melrevo.adlalirambemp3.PlaylistManager.extra.TITLES_RES_ID",
						0
					);
					int descriptionsResId = intent.getIntExtra(
						"com.melrevo.adlalirambemp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0
					);
					int trackTypesResId = intent.getIntExtra(
						"com.melrevo.adlalirambemp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0
					);
					String filename = intent.getStringExtra(
						"com.melrevo.adlalirambemp3.PlaylistManager.extra.FILENAME"
					);
					// Needs both the SAVE_AFTER_EXPANDING flag and a filename other than empty; a
					// null filename passes this test, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = (
						(!"".equals(filename)
						)
							&&
						intent.getBooleanExtra(
							"com.melrevo.adlalirambemp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false
						)
					);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if (unexpanded != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before building, so CANCEL or onDestroy can
							// cancel it mid-build.
							builder = new PlaylistBuilder(
								unexpanded.id,
								unexpanded.name
							);
							if (builder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Playback settings are copied from the unexpanded playlist, and
								// its id and name went to the constructor, so expansion changes
								// only the tracks.
								builder.startTrack = unexpanded.startTrack;
								builder.shuffle = unexpanded.shuffle;
								builder.repeat = unexpanded.repeat;
								builder.autoPlay = unexpanded.autoPlay;
								playlist = builder.setTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled builder takes priority over any playlist it produced; with no
					// playlist built the result is ERROR_EXPANDING.
					if (builder == null || !builder.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the new playlist first. Then receivers
							// learn it, and only then is it saved.
							AudioService.onPlaylistExpanded(playlist);
							broadcastExpanded(playlist);
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, unexpandedId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((
				getActionPrefix() + "action.SAVE"
			).equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid; otherwise it
				// moves straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(
						"com.melrevo.adlalirambemp3.PlaylistManager.extra.FILENAME"
					)
				);
			} else if ((
				getActionPrefix() + "action.CANCEL"
			).equals(action)) {
				// already handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loads without cancel or failure and is young enough.
	 * Example: limit 86400000, file saved two days earlier gives an age of 172800000, above the
	 * limit, so status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		loader = new PlaylistFile();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
						// Age of the saved data; a negative age, from a saved time in the future,
						// counts as stale unless the limit is 0 or less.
						long loadedAt = timeNow - loader.savedTime;
						if (maxAgeMilliseconds <= 0L || loadedAt >= 0L && loadedAt <= maxAgeMilliseconds) {
							playlist = loader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							// AudioService hears of the playlist here, before onHandleIntent
							// broadcasts PLAYLIST_LOADED.
							AudioService.onPlaylistLoaded(playlist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Success returns early after the SAVED broadcast; invalid input or an IOException falls
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null
				&& filename != null
				&& !"".equals(filename)
		) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader with the saving file matters for onDestroy, which skips cancelling
			// it while status is SAVING.
			loader = new PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field feeds the STATUS extra of broadcasts; the stored copy serves readStatus
		// callers outside this service.
		storeStatus("STATUS", status);
	}
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPreferences = getSharedPreferences(
			getActionPrefix().substring(
				0, getActionPrefix().length() - 1
			),
			Context.MODE_PRIVATE
		);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after this returns sees the
				// new value; it runs on the worker thread, not the main thread.
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when no status has been stored; Enum.valueOf would throw
	 * IllegalArgumentException for a stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			getActionPrefix().substring(
				0, getActionPrefix().length() - 1
			),
			Context.MODE_PRIVATE
		);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
				sharedPreferences.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
				)
			);
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A max age of 0 turns off the freshness check, so the file is accepted whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
			getActionPrefix() + "action.LOAD",
			null,
			context,
			Audioplayer_1581780425_7cab6301f0_PlaylistManager.class
		);
		intent.putExtra(
			"com.melrevo.adlalirambemp3.PlaylistManager.extra.FILENAME",
			filename
		);
		intent.putExtra(
			"com.melrevo.adlalirambemp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
			0L
		);
		return intent;
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();
		intent.setAction(
			getActionPrefix() + "broadcast.PLAYLIST_LOADED"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
		setCurrentPlaylist(playlist);
		intent.putExtra(
			"com.melrevo.adlalirambemp3.PlaylistManager.extra.FILENAME",
			filename
		);
		intent.putExtra(
			"com.melrevo.adlalirambemp3.PlaylistManager.extra.PLAYLIST_ID",
			playlist.id
		);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with loading, the static playlist is replaced before receivers are told.
		setCurrentPlaylist(playlist);
			intent.putExtra(
				"com.melrevo.adlalirambemp3.PlaylistManager.extra.PLAYLIST_ID",
				playlist.id
			);
		broadcaster.sendBroadcast(intent);
	}
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(
			getActionPrefix() + "broadcast.PLAYLIST_SAVED"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.melrevo.adlalirambemp3.PlaylistManager.extra.FILENAME",
			filename
		);
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * STATUS is always included; FILENAME and PLAYLIST_ID only when not null, so receivers must
	 * handle either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
			getActionPrefix() + "broadcast.ERROR"
		);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
			"com.melrevo.adlalirambemp3.PlaylistManager.extra.STATUS",
			status.name()
		);
		if (filename != null) {
			intent.putExtra(
				"com.melrevo.adlalirambemp3.PlaylistManager.extra.FILENAME",
				filename
			);
		}
		if (playlistId != null) {
			intent.putExtra(
				"com.melrevo.adlalirambemp3.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
			);
		}
		broadcaster.sendBroadcast(intent);
	}
	
}
