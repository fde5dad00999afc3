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

/*
    Handles loading, expanding and saving of playlists, including
        - handling of intents to initiate the above operations and to cancel
          loads and expansions in progress
        - tracking of and static access to the status of the above operations
        - holding the current Playlist
        - static helpers for other classes to query the status and build a load intent
 */
public class PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives each service instance, since IntentService stops itself once
     * its queue is empty; other classes reach it through the static accessors.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    // status of Manager operations
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // object for handling PlaylistFile loading or saving operations
    private volatile Playlist.PlaylistFile loader;
    // object for handling PlaylistBuilder expanding operations
    private volatile Playlist.PlaylistBuilder expander;
    // is Cancel in progress
    private volatile boolean cancelled;
    /*
        Preference keys for storing Manager status
     */
    private static final String AUDIOPLAYER_PLAYLISTMANAGER_STATUS_KEY = "STATUS";

    /*
        Intent actions, broadcast actions and extra names used by this service
     */
    private static final String PREFIX = "com.melrevo.adlalirambemp3.Audioplayer_1581785378_46826e0ee3." +
            "PlaylistManager.";
    /**
     * EXTRA_PREFIX does not start with PREFIX, unlike the action and broadcast names, so senders
     * and receivers must use these constants rather than rebuild the strings.
     */
    static public final String EXTRA_PREFIX = "com.melrevo.adlalirambemp3.PlaylistManager.extra.";
    static public final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * LOAD, EXPAND and SAVE run one at a time on the single worker thread, in arrival order.
     * CANCEL is also acted on at once in onStartCommand.
     */
    static public final String ACTION_LOAD = PREFIX + "action.LOAD";
    static public final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static public final String ACTION_SAVE = PREFIX + "action.SAVE";
    static public final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * These go out only through LocalBroadcastManager, so only receivers in this process get them.
     */
    static public final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static public final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static public final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static public final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * ERROR always carries EXTRA_STATUS, and also the filename or playlist id when one is known.
     */
    static public final String ERROR = BROADCAST_PREFIX + "ERROR";
    static public final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static public final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * When absent, LOAD uses 86400000 ms (24 hours). A value of 0 or less turns the age check off.
     */
    static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static public final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public PlaylistManager() {
        super("Audioplayer_1581785378_46826e0ee3_PlaylistManager");
    }

    /*
        Sets the current playlist
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }


    /*
        Returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*
     * Setup
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Get broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /*
        Cleanup
     */
    @Override
    public void onDestroy() {
        // cancel any outstanding file or builder operations
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isPending() || this.loader.isRunning()))
                this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        // A save under way is left running above because of the SAVING check, but an expansion is
        // cancelled whatever the status.
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
                this.expander.cancel();
        super.onDestroy();
    }

    /**
     * CANCEL requests are acted on here at once, before queued intents are handled;
     *  every intent is then passed on to be queued as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the cancel handling and goes straight to super.
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread, so it can reach a load or expansion already running on
            // the worker; the fields are volatile for that reason. Nothing resets cancelled, so
            // later LOAD or EXPAND intents on this instance also report cancellation.
            if (ACTION_CANCEL.equals(action)) {
                // Handle cancelling of long-running operations.
                this.cancelled = true;
                // If loading ...
                if (loader != null)
                    // ... set cancel signal in case still executing so it stops ASAP...
                    this.loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                // If expanding ...
                if (expander != null)
                    // ... set cancel signal in case still executing so it stops ASAP...
                    this.expander.cancel();
                // ... and stop the service
                stopSelf();
            }
        }

        // CANCEL intents are still queued; onHandleIntent does nothing with them.
        return super.onStartCommand(intent, flags, startId);
    }

    /*
        Handles queued LOAD, EXPAND and SAVE intents
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the work starts, so isLoadingOrExpanding in other components sees
                // LOADING from here on.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // We'll abort if passed a bad parameter
                if (filename != null && !"".equals(filename)) {
                    Playlist maybeNewPlaylist = loadPlaylist(filename, maxPlaylistAge);
                    // Checked after the load returns, so a cancelled load reports
                    // CANCELLED_LOADING and drops any playlist it produced.
                    if (cancelled || (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (maybeNewPlaylist != null) {
                        if (maybeNewPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before sending, so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = maybeNewPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, maybeNewPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    // Tell listeners the playlist could not be loaded
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                   }
                } else {
                    // Reached for a null or empty filename.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            // check for ACTION_EXPAND
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the playlist, so the expansion works on the one it started with.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    final String curPlaylistId = oldPlaylist.id;
                    // Each resource id is 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saving = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so a CANCEL arriving during setTracks or build can
                            // reach this builder.
                            this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // copy the current playlist's settings into the builder
                                Playlist.PlaylistBuilder builder = this.expander;
                                // Start track and play modes carry over from the old playlist. The
                                // tracks come only from the four resource arrays.
                                builder.startTrack = oldPlaylist.startTrack;
                                builder.shuffle = oldPlaylist.shuffle;
                                builder.repeat = oldPlaylist.repeat;
                                builder.autoPlay = oldPlaylist.autoPlay;
                                newPlaylist = builder.setTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                newPlaylist = null;
                            }
                        } else {
                            newPlaylist = null;
                        }
                    } else {
                        newPlaylist = null;
                    }
                    // the builder was cancelled while expanding
                    if (this.expander != null && this.expander.isCancelled()) {
                        // The builder was cancelled mid-build. Any playlist it built is dropped
                        // and currentPlaylist is kept.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, curPlaylistId);
                        return;
                    }
                    if (newPlaylist != null) {
                        // AudioService is handed the new playlist before currentPlaylist switches
                        // to it.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // let the audio service know the playlist was replaced
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Runs after PLAYLIST_EXPANDED is sent, so status ends as SAVED or
                        // ERROR_SAVING and listeners get a separate save result.
                        if (saving)
                            this.savePlaylist(newPlaylist, filename);
                    }   else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, curPlaylistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a null or empty filename ends in ERROR_SAVING.
                this.savePlaylist(currentPlaylist,intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }


    /*
        Loads specified playlist file if it is not too old
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist = null;
        // set up (or reset) loader from any previous
        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // To reach here, requested filename cannot be null or ""
                final long curTime = System.currentTimeMillis();
                // Try to load the file - a missing file ends in FileNotFoundException
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // If we loaded, rebuild playlist from file unless too old
                    //      (a max age of 0 or less means no limit)
                    long loadedPlaylistAge = curTime - this.loader.savedTime;
                    // Example: saved 1000 ms before curTime with the 86400000 default gives FRESH.
                    // A savedTime later than curTime gives a negative age, which counts as STALE
                    // unless the limit is off.
                    if (maxPlaylistAge <= 0L || (loadedPlaylistAge >= 0L &&
                            loadedPlaylistAge <= maxPlaylistAge)) {
                        playlist = this.loader.createPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // let the audio service know about the newly loaded playlist
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Returns null, and the caller then broadcasts PLAYLIST_NOT_LOADED with
                        // status STALE.
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.loader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                // Any other I/O error; NOT_FOUND is kept apart above.
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /*
        Saves specified playlist to specified file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // This reuses the loader field, which is why onDestroy leaves it alone while status is
            // SAVING.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                // The early return means the error path below runs only on bad input or an
                // IOException.
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /*
        Stores specified Manager status in local and Preference storage
    */
    private void setStatus(PlaylistStatus newStatus) {
        // The in-memory field is set first, then persisted, so broadcastError can read it right
        // after.
        this.status = newStatus;
        persistStatus(AUDIOPLAYER_PLAYLISTMANAGER_STATUS_KEY, newStatus);
    }

    /*
        Persists specified Manager status to Preference storage
     */
    private void persistStatus(final String prefsKey, PlaylistStatus status) {
        // This file name must match the one in getStatus.
        SharedPreferences preferences = getSharedPreferences(
                "com.melrevo.adlalirambemp3.Audioplayer_1581785378_46826e0ee3.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(prefsKey, status.name());
                // commit blocks on the worker thread until written, so getStatus elsewhere sees
                // the new value once setStatus returns.
                editor.commit();
            }
        }
    }

    /*
        Retrieves current PlaylistManager status from Preference storage
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.melrevo.adlalirambemp3.Audioplayer_1581785378_46826e0ee3.PlaylistManager",
                Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
        // constant. Because the status is persisted, a value like LOADING stays stored if the
        // process dies mid-operation.
        if (preferences != null && preferences.contains(AUDIOPLAYER_PLAYLISTMANAGER_STATUS_KEY))
            status = PlaylistStatus.valueOf(
                    preferences.getString(AUDIOPLAYER_PLAYLISTMANAGER_STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        else
            status = PlaylistStatus.UNKNOWN;
        return status;
    }

    /*
        Checks whether a playlist expansion is in progress
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works without a running service instance.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /*
        Checks whether a playlist load or expansion is in progress
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /*
        Checks whether a playlist save or expansion is in progress
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /*
        Create intent for service to load a playlist from the given file
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                ACTION_LOAD, null,
                context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 means no age limit
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /*
        broadcast intent containing confirmation of a successful save operation
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /*
        broadcast intent communicating the error that the playlist manager just hit,
            and other information to specify which app object suffered the error
     */
    private void broadcastError(String filename,
                                String specifiedPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads this.status, so setStatus must run before each broadcastError call.
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (specifiedPlaylistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, specifiedPlaylistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getActionPrefix() {
        // PREFIX is private; this is how other classes get it.
        return PREFIX;
    }
}
