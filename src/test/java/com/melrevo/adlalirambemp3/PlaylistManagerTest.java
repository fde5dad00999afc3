/*
 * Runs PlaylistManager's load, save, expand and cancel actions through real service runs and
 * checks two things each time. One is the status queries, through `status`. The other is the local
 * broadcasts, which `listen` turns into strings in `got`. In `setUp`, three receivers are
 * registered, one for each action prefix: PlaylistManager's own, and the two suffixed copies. All
 * three feed the same list, so the order of broadcasts across services can be compared. Most
 * checks compare playlists through `text`, a flat string of every field.
 */
package com.melrevo.adlalirambemp3;

import static com.melrevo.adlalirambemp3.PlaylistManager.*;
import static com.melrevo.adlalirambemp3.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** PlaylistManager's actions and status queries through the real service, and its two suffixed copies. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The b114 copy's extras use this prefix instead of EXTRA_PREFIX.
     */
    private static final String X2 = "com.example.musicapp.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order received, as built by `listen`.
     */
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() {
        setCurrentPlaylist(null);
        listen(getActionPrefix(), EXTRA_PREFIX);
        listen(Audioplayer_1581780425_7cab6301f0_PlaylistManager.getActionPrefix(), EXTRA_PREFIX);
        listen(Audioplayer_1581785945_b114c019c3_PlaylistManager.getActionPrefix(), X2);
    }

    @Test
    public void savedFileLoadsUnlessStaleMissingBrokenOrUnnamed() throws Exception {
        // Saves the mix to file "a"; the load after clearing the current playlist must restore
        // every field.
        setCurrentPlaylist(mix());
        Host.run(save("a"));
        status(SAVED);
        setCurrentPlaylist(null);
        Host.run(load("a"));
        status(FRESH);
        assertEquals(text(mix()), text(getCurrentPlaylist()));
        Path file = new File(app.getFilesDir(), "a").toPath();
        // 90,000,000 ms is 25 h. The regex replaces the first number after "savedTime" with that
        // age.
        String json = new String(Files.readAllBytes(file)); // made 25 h old:
        long old = System.currentTimeMillis() - 90000000;
        Files.write(file, json.replaceAll("(savedTime\\D+)\\d+", "$1" + old).getBytes());
        // A limit of 90,100,000 ms, 25 h plus 100 s, still accepts the file. The default load that
        // follows reports STALE, so the default limit is below 25 h.
        Host.run(load("a").putExtra(EXTRA_MAX_AGE_MILLISECS, 90100000L));
        Host.run(load("a"));
        status(STALE);
        // Its broadcast in the expected list shows that `createLoadIntent` loads the 25 h old
        // file.
        Host.run(createLoadIntent(app, "a"));
        Host.run(load("none"));
        status(NOT_FOUND);
        // "x" is not a readable playlist, which gives NOT_LOADED with ERROR_LOADING. An empty
        // filename instead gives ERROR, with an empty filename after the status.
        Files.write(file, "x".getBytes());
        Host.run(load("a"));
        Host.run(load(""));
        status(ERROR_LOADING);
        assertEquals(asList("PLAYLIST_SAVED a", "PLAYLIST_LOADED p1 a", "PLAYLIST_LOADED p1 a",
                "PLAYLIST_NOT_LOADED STALE a", "PLAYLIST_LOADED p1 a", "PLAYLIST_NOT_LOADED NOT_FOUND none",
                "PLAYLIST_NOT_LOADED ERROR_LOADING a", "ERROR ERROR_LOADING "), got);
    }

    @Test
    public void expandFromArraysSavesAndLoadsButFailsWithoutPlaylist() throws Exception {
        expandSaveLoad(PlaylistManager.class, getActionPrefix(), EXTRA_PREFIX, PlaylistManager::setCurrentPlaylist);
        status(FRESH);
        assertEquals(expanded(), text(getCurrentPlaylist()));
        got.clear();
        // Expanding or saving with no current playlist must fail, each with its own error status.
        setCurrentPlaylist(null);
        Host.run(request(ACTION_EXPAND));
        status(ERROR_EXPANDING);
        Host.run(save("x"));
        status(ERROR_SAVING);
        assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING x"), got);
    }

    // The worker blocks on a named pipe, so CANCEL comes while the load runs and SAVING can be seen.
    @Test
    public void cancelStopsLoadAndQueriesSeeJobsUnderWay() throws Exception {
        File pipe = new File(app.getFilesDir(), "p");
        // Needs a host with mkfifo. Opening the FIFO blocks until the other end opens, which keeps
        // the job running.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // `onStartCommand` is called directly, so the test continues while the worker is blocked
        // on the pipe.
        Service service = Robolectric.buildService(PlaylistManager.class).create().get();
        service.onStartCommand(load("p"), 0, 1);
        // Polls until the load is under way, before checking LOADING and sending CANCEL with start
        // id 2.
        Host.idleUntil(() -> isLoadingOrExpanding(app));
        status(LOADING);
        service.onStartCommand(request(ACTION_CANCEL), 0, 2);
        // A writer opening the pipe unblocks the load's open, so the worker can see the cancel.
        Process writer = new ProcessBuilder("sh", "-c", ": > p").directory(app.getFilesDir()).start();
        Host.idle(service);
        // Opening for read and write does not block, and it gives the writer a reader if the load
        // never opened the pipe.
        new RandomAccessFile(pipe, "rw").close(); // frees the writer if the load never opened the pipe
        assertEquals(0, writer.waitFor());
        status(CANCELLED_LOADING);
        setCurrentPlaylist(mix());
        service = Robolectric.buildService(PlaylistManager.class).create().get();
        // Saving into the pipe blocks on open until the test reads it, so SAVING can be observed.
        service.onStartCommand(save("p"), 0, 1);
        Host.idleUntil(() -> isSavingOrExpanding(app));
        status(SAVING);
        try (FileInputStream in = new FileInputStream(pipe)) {
            while (in.read() >= 0) ;
        }
        Host.idle(service);
        status(SAVED);
        // The cancelled load sends only an ERROR, never LOADED.
        assertEquals(asList("ERROR CANCELLED_LOADING p", "PLAYLIST_SAVED p"), got);
    }

    @Test
    public void copy7cabExpandsSavesAndLoadsOnItsOwnActions() throws Exception {
        expandSaveLoad(Audioplayer_1581780425_7cab6301f0_PlaylistManager.class,
                Audioplayer_1581780425_7cab6301f0_PlaylistManager.getActionPrefix(), EXTRA_PREFIX,
                Audioplayer_1581780425_7cab6301f0_PlaylistManager::setCurrentPlaylist);
        assertEquals(expanded(), text(Audioplayer_1581780425_7cab6301f0_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void copyB114ExpandsSavesAndLoadsOnItsOwnActions() throws Exception {
        expandSaveLoad(Audioplayer_1581785945_b114c019c3_PlaylistManager.class,
                Audioplayer_1581785945_b114c019c3_PlaylistManager.getActionPrefix(), X2,
                Audioplayer_1581785945_b114c019c3_PlaylistManager::setSharedPlaylist);
        assertEquals(expanded(), text(Audioplayer_1581785945_b114c019c3_PlaylistManager.getSharedPlaylist()));
    }

    /**
     * Expands the mix with the resource arrays under the given prefixes and saves it as "e". It
     * checks that AudioService's static playlist holds the expansion, then clears the playlist
     * through `set` and loads "e" again.
     */
    private void expandSaveLoad(Class<?> type, String prefix, String x, Consumer<Playlist> set) throws Exception {
        set.accept(mix());
        Host.run(new Intent(prefix + "action.EXPAND").setClass(app, type)
                .putExtra(x + "FILES_RES_ID", R.array.track_files).putExtra(x + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(x + "FILENAME", "e").putExtra(x + "SAVE_AFTER_EXPANDING", true));
        // Reads AudioService's private static field "playlist", which the expansion must have
        // updated.
        assertEquals(expanded(), text(ReflectionHelpers.getStaticField(AudioService.class, "playlist")));
        set.accept(null);
        Host.run(new Intent(prefix + "action.LOAD").setClass(app, type).putExtra(x + "FILENAME", "e"));
        assertEquals(asList("PLAYLIST_EXPANDED p1", "PLAYLIST_SAVED e", "PLAYLIST_LOADED p1 e"), got);
    }

    // Records a broadcast as its name, then its status, playlist id and filename when present.
    private void listen(String prefix, String x) {
        IntentFilter filter = new IntentFilter();
        // A broadcast carrying the default category matches only if the filter lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"})
            filter.addAction(prefix + "broadcast.PLAYLIST_" + name);
        filter.addAction(prefix + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Skips the prefix and "broadcast." (10 characters), leaving a name such as
                // "PLAYLIST_SAVED".
                String s = intent.getAction().substring(prefix.length() + 10);
                // Extras are appended in a fixed order, so "PLAYLIST_LOADED p1 a" means id p1 and
                // file a.
                for (String extra : new String[] {"STATUS", "PLAYLIST_ID", "FILENAME"})
                    if (intent.hasExtra(x + extra))
                        s += " " + intent.getStringExtra(x + extra);
                got.add(s);
            }
        }, filter);
    }

    /**
     * Besides the status, checks that each query agrees with it; EXPANDING, for example, makes all
     * three true.
     */
    private void status(PlaylistStatus s) {
        assertEquals(s, getStatus(app));
        assertEquals(s == EXPANDING, isExpanding(app));
        assertEquals(s == LOADING || s == EXPANDING, isLoadingOrExpanding(app));
        assertEquals(s == SAVING || s == EXPANDING, isSavingOrExpanding(app));
    }

    private Intent request(String action) {
        return new Intent(action).setClass(app, PlaylistManager.class);
    }

    private Intent load(String filename) {
        return request(ACTION_LOAD).putExtra(EXTRA_FILENAME, filename);
    }

    private Intent save(String filename) {
        return request(ACTION_SAVE).putExtra(EXTRA_FILENAME, filename);
    }

    private static Playlist mix() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "Mix");
        // Every setting differs from a plain playlist, so a load or expansion that loses one shows
        // in `text`.
        builder.startTrack = 1;
        builder.shuffle = true;
        builder.autoPlay = true;
        return builder.setTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                new String[] {"dA", "dB"}, new String[] {"t1", "t2"}).build();
    }

    private String expanded() {
        // The mix's id, name, start track 1, shuffle true, repeat false and autoPlay true; the
        // expansion keeps these and replaces only the tracks.
        String s = "p1Mix1truefalsetrue";
        int[] ids = {R.array.track_files, R.array.track_titles, R.array.track_descriptions, R.array.track_types};
        // Adds one segment per entry of track_files: its file, title, description and type.
        for (int i = 0; i < app.getResources().getStringArray(ids[0]).length; i++) {
            s += "|";
            for (int id : ids)
                s += app.getResources().getStringArray(id)[i];
        }
        return s;
    }

    private static String text(Playlist p) {
        // Joins the fields with no separators; tracks are separated by "|".
        String s = p.id + p.name + p.startTrack + p.shuffle + p.repeat + p.autoPlay;
        for (AudioItem t : p.tracks)
            s += "|" + t.path + t.title + t.description + t.type;
        return s;
    }
}
